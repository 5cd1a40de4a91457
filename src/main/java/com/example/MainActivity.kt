/*
 * Activity entry point. It enables edge-to-edge drawing, repeats the Firebase default-app check,
 * then installs the shared Compose root content from ComposableSingletonsMainActivity.
 */
package com.example

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        
        // Initialize Firebase with fallback options if no app exists yet
        ensureFirebaseInitialized()
        
        // Runs after the Firebase check, so composables started here see a default FirebaseApp
        // whenever initialization succeeded.
        setContent(content = ComposableSingletonsMainActivity.mainContent)
    }

    private fun ensureFirebaseInitialized() {
        try {
            // Normally the Application's onCreate has already created the app, so this branch is
            // skipped. It builds options only when no FirebaseApp exists.
            if (FirebaseApp.getApps(this).isEmpty()) {
                val options = FirebaseOptions.Builder()
                    .setApplicationId("YOUR_APPLICATION_ID")
                    .setApiKey("YOUR_API_KEY")
                    .setProjectId("YOUR_PROJECT_ID")
                    .setStorageBucket("YOUR_STORAGE_BUCKET")
                    .build()
                FirebaseApp.initializeApp(this, options)
            }
        } catch (e: Exception) {
            // Errors are logged under the MainActivity tag and not rethrown, so setContent still
            // runs and the UI appears.
            Log.e("MainActivity", "Firebase fallback init: ${e.message}", e)
        }
    }
}
