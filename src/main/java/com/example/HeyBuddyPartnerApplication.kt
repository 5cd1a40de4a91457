/*
 * Application subclass that makes sure a default FirebaseApp exists before any activity starts. If
 * none was set up already, it creates one from fixed options; otherwise it only logs which path
 * was taken.
 */
package com.example

import android.app.Application
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

class HeyBuddyPartnerApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        initFirebase()
    }

    private fun initFirebase() {
        try {
            // A non-empty list means a FirebaseApp already exists. Calling initializeApp again for
            // the default name would throw, so it is skipped.
            if (FirebaseApp.getApps(this).isEmpty()) {
                val options = FirebaseOptions.Builder()
                    .setApplicationId("YOUR_APPLICATION_ID")
                    .setApiKey("YOUR_API_KEY")
                    .setProjectId("YOUR_PROJECT_ID")
                    .setStorageBucket("YOUR_STORAGE_BUCKET")
                    .build()
                FirebaseApp.initializeApp(this, options)
                Log.i("PartnerApp", "FirebaseApp initialized programmatically with fallback options.")
            } else {
                Log.i("PartnerApp", "FirebaseApp initialized via GoogleServices provider.")
            }
        } catch (e: Exception) {
            // Failures are logged and swallowed, so application startup continues.
            Log.e("PartnerApp", "FirebaseApp programmatic init: ${e.message}", e)
        }
    }
}
