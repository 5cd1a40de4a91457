package com.example;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.aistudio.heybuddypartner.rqmxtv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.2.0";
  public static final String GEMINI_API_KEY = "YOUR_API_KEY";
  public static final String MAPBOX_ACCESS_TOKEN = "YOUR_API_KEY";
  public static final String GOOGLE_MAPS_API_KEY = "YOUR_API_KEY";
  public static final String OLA_MAPS_API_KEY = "YOUR_API_KEY";
  public static final String HEYBUDDY_API_BASE_URL = "${heybuddy.api.base.url}";
  public static final String HEYBUDDY_UPDATE_MANIFEST_URL = "${heybuddy.update.manifest.url}";
  public static final String HEYBUDDY_VENUE_SEARCH_URL = "${heybuddy.venue.search.url}";
  public static final String HEYBUDDY_WS_DISPATCH_URL = "wss://dispatch-api.example/v1/stream";
  public static final String HEYBUDDY_MERCHANT_UPI_VPA = "merchant.payouts@examplebank";
  public static final String RAZORPAY_KEY_ID = "YOUR_API_KEY";
}
