package com.example

import android.graphics.Bitmap
import android.os.Environment
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs

/**
 * The README's start: Android's part under Robolectric. Launches MainActivity, waits past the
 * splash, goes through the first-run walkthrough, signs in (-Dpartner.email), prints the texts on
 * screen and writes a screenshot to target/partner-app.png. Run with -Dtest=PartnerAppStart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PartnerAppStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The host's part: free space for an update download, which Robolectric otherwise reports as none.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000)
        rule.mainClock.advanceTimeBy(1_500)
        repeat(2) { rule.onNodeWithTag("walkthrough_next").performClick() }
        rule.onNodeWithTag("walkthrough_got_it").performClick()
        rule.onNodeWithTag("sign_in_email").performTextInput(System.getProperty("partner.email", "partner@example.com"))
        rule.onNodeWithTag("sign_in_password").performTextInput("partner")
        rule.onNodeWithTag("sign_in_button").performClick()
        rule.mainClock.advanceTimeBy(2_000)
        rule.waitForIdle()

        val texts = rule.onAllNodes(isRoot().not(), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .map { it.text }
        texts.forEach { println("SCREEN: $it") }

        val shot = File("target/partner-app.png")
        val bitmap = rule.onRoot().captureToImage().asAndroidBitmap()
        shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT: ${shot.absolutePath} (${bitmap.width}x${bitmap.height})")
    }
}
