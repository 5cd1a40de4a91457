package com.example

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun splashThenGateThenTabs() {
        rule.onNodeWithTag("partner_opening_splash").assertExists()
        rule.mainClock.advanceTimeBy(1_500)
        rule.onNodeWithTag("sign_in_email").performTextInput("asha@example.com")
        rule.onNodeWithTag("sign_in_password").performTextInput("secret")
        rule.onNodeWithTag("sign_in_button").performClick()
        rule.waitForIdle()
        rule.onNodeWithTag("nav_tab_SCHEDULE").performClick()
        rule.onNodeWithTag("partner_my_shifts_screen").assertExists()
        rule.onNodeWithText("Duty").assertExists()
    }
}
