/*
 * Renders the map composable under Robolectric and checks each tap on its recenter button. Every
 * tap must call onRecenter and also push the partner's position and zoom back into the page's
 * WebView. This must hold even when the page was panned without the position or zoom changing.
 */
package com.example.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.example.location.SnappedCurbFix
import com.example.ui.components.RealPartnerInteractiveMapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RealPartnerInteractiveMapViewTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * A depth-first search of the view tree that returns the first WebView it finds, or null if
     * there is none.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun everyRecenterTapMovesTheMapBackToThePartner() {
        var recenters = 0
        rule.setContent {
            RealPartnerInteractiveMapView(
                partnerFix = SnappedCurbFix(-33.86882, 151.20929, "George St", 0.0, "r3gx2f9t", "89be0e35ca7ffff", 5f),
                isPartnerOnline = true,
                onRecenter = { recenters++ }
            )
        }
        rule.waitForIdle()
        lateinit var webView: WebView
        // WebView calls must run on the UI thread. onPageFinished is invoked here by hand because
        // Robolectric loads no page, and the later checks expect JavaScript to be sent to it.
        rule.runOnUiThread {
            webView = findWebView(rule.activity.window.decorView)!!
            shadowOf(webView).webViewClient.onPageFinished(webView, "https://openstreetmap.org")
        }
        rule.onNodeWithContentDescription("Recenter GPS").performClick()
        rule.waitForIdle()
        // The shadow keeps only the last evaluated script, so this checks the call sent by the
        // tap: the partner's coordinates at zoom 16.5.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("updatePartnerMap(-33.86882,151.20929,16.5,"))

        // The partner pans the map in the page, then taps recenter again at the same zoom.
        rule.runOnUiThread { webView.evaluateJavascript("map.panBy([200, 0])", null) }
        // A second tap with an unchanged position and zoom must still send the update again,
        // because the pan happened only inside the page.
        rule.onNodeWithContentDescription("Recenter GPS").performClick()
        rule.waitForIdle()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("updatePartnerMap(-33.86882,151.20929,16.5,"))
        // The callback must fire once per tap.
        assertEquals(2, recenters)
    }
}
