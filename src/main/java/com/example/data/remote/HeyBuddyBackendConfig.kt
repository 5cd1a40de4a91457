/*
 * Supplies backend endpoints, map and payment settings by reading generated BuildConfig fields
 * through reflection on every access, with no caching. A built-in fallback is used when a field is
 * missing, is not a String, is blank, or starts with "MY_". A display label for the map provider
 * is derived from whichever map credential is present, and fixed payout ratios are also provided.
 */
package com.example.data.remote

import com.example.BuildConfig

object HeyBuddyBackendConfig {
    const val OPENAPI_CONTRACT_VERSION = "3.1.0"
    const val APP_ROLE = "BUDDY_PARTNER_RIDER_SUPPORTER"
    const val REPO_NAME = "heybuddy-buddy-app"

    /**
     * Each getter below calls readBuildConfigField again on every read.
     */
    val apiBaseUrl: String
        get() = readBuildConfigField(
            "HEYBUDDY_API_BASE_URL",
            "https://backend.example/gradio_api/api/v1"
        )

    val wsDispatchUrl: String
        get() = readBuildConfigField(
            "HEYBUDDY_WS_DISPATCH_URL",
            "wss://rt.app.example/connection/websocket"
        )

    val updateManifestUrl: String
        get() = readBuildConfigField(
            "HEYBUDDY_UPDATE_MANIFEST_URL",
            "https://updates.app.example/android/buddy/stable/latest.json"
        )

    val venueSearchUrl: String
        get() = readBuildConfigField(
            "HEYBUDDY_VENUE_SEARCH_URL",
            "https://photon.komoot.io/api/"
        )

    val merchantUpiVpa: String
        get() = readBuildConfigField(
            "HEYBUDDY_MERCHANT_UPI_VPA",
            "payouts.merchant@okaxis"
        )

    val googleMapsApiKey: String
        get() = readBuildConfigField(
            "GOOGLE_MAPS_API_KEY",
            ""
        )

    val olaMapsApiKey: String
        get() = readBuildConfigField(
            "OLA_MAPS_API_KEY",
            ""
        )

    val mapboxAccessToken: String
        get() = readBuildConfigField(
            "MAPBOX_ACCESS_TOKEN",
            ""
        )

    val razorpayKeyId: String
        get() = readBuildConfigField(
            "RAZORPAY_KEY_ID",
            ""
        )

    /**
     * Checks are made in priority order, so with both Google and Ola keys set the label is "Google
     * Maps Street". The generic label is used only when all three map credentials are blank.
     */
    val activeMapProviderName: String
        get() = when {
            googleMapsApiKey.isNotBlank() -> "Google Maps Street"
            olaMapsApiKey.isNotBlank() -> "Ola Maps India"
            mapboxAccessToken.isNotBlank() -> "Mapbox Street"
            else -> "Live Street Map"
        }

    // Reads a String BuildConfig field; blank, missing or "MY_" placeholder values fall back.
    private fun readBuildConfigField(name: String, fallback: String): String {
        return try {
            // Reflection lets this compile whether or not the build declares the field. If it is
            // absent, NoSuchFieldException is caught and the fallback is returned.
            val field = BuildConfig::class.java.getDeclaredField(name)
            field.isAccessible = true
            (field.get(null) as? String)
                ?.trim()
                ?.takeIf { it.isNotEmpty() && !it.startsWith("MY_") }
                ?: fallback
        } catch (e: Exception) {
            fallback
        }
    }

    /**
     * The two ratios sum to 1.0.
     */
    const val PARTNER_PAYOUT_RATIO = 0.80
    const val PLATFORM_COMMISSION_RATIO = 0.20
}
