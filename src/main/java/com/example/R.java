package com.example;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2131099682;

    public static int purple_200 = 2131099740;

    public static int purple_500 = 2131099741;

    public static int purple_700 = 2131099742;

    public static int teal_200 = 2131099755;

    public static int teal_700 = 2131099756;

    public static int white = 2131099761;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131230844;

    public static int ic_launcher_foreground = 2131230845;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689502;

    public static int default_web_client_id = 2131689535;

    public static int firestore_database_id = 2131689547;

    public static int gcm_defaultSenderId = 2131689548;

    public static int google_api_key = 2131689552;

    public static int google_app_id = 2131689553;

    public static int google_crash_reporting_api_key = 2131689554;

    public static int google_storage_bucket = 2131689555;

    public static int partner_brand_title = 2131689617;

    public static int partner_my_bookings_header = 2131689618;

    public static int partner_new_requests_header = 2131689619;

    public static int partner_offline_status = 2131689620;

    public static int partner_online_status = 2131689621;

    public static int partner_safety_stop_notice = 2131689622;

    public static int partner_tagline = 2131689623;

    public static int project_id = 2131689624;
  }

  public static final class style {
    private style() {}

    public static int Theme_MyApplication = 2131755280;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;

    public static int update_file_paths = 2131886083;
  }
}
