/*
 * Drives MainActivity end to end under Robolectric through the Compose test rule, finding nodes by
 * test tag or visible text. Each test first passes the splash and walkthrough and signs in through
 * shared helpers. It then exercises one area: schedule and sign-out, an offer through to a
 * credited wallet, profile and account reset, theme persistence, or the update dialog. Virtual
 * time on mainClock stands in for real waiting on the splash, and recreate() rebuilds the activity
 * to check what state survives.
 */
package com.example

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import android.content.Intent
import com.example.data.model.PartnerBooking
import com.example.data.repository.HeyBuddyPartnerRepository
import com.example.ui.theme.AppThemeMode
import kotlinx.coroutines.runBlocking
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The rule launches MainActivity for each test and exposes its activity and scenario.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Signs out any Firebase user so the flow reaches the sign-in fields after the walkthrough.
     */
    @Before
    fun signedOut() {
        FirebaseAuth.getInstance().signOut()
    }

    /**
     * Advancing the virtual clock 1 500 ms moves past the splash. Two Next clicks cover the first
     * two of the three slides, and then the finishing text is clicked.
     */
    private fun passSplashAndWalkthrough() {
        rule.onNodeWithTag("partner_opening_splash").assertExists()
        rule.mainClock.advanceTimeBy(1_500)
        rule.onNodeWithTag("walkthrough_next").performClick()
        rule.onNodeWithTag("walkthrough_next").performClick()
        rule.onNodeWithText("Awesome, Got it!").performClick()
    }

    private fun signIn() {
        // nanoTime makes each email distinct, so repeated sign-ins never reuse an address.
        rule.onNodeWithTag("sign_in_email").performTextInput("asha.${System.nanoTime()}@example.com")
        rule.onNodeWithTag("sign_in_password").performTextInput("secret")
        rule.onNodeWithTag("sign_in_button").performClick()
        rule.waitForIdle()
    }

    /**
     * The splash shows again after recreation, so the clock is advanced as on first launch before
     * kept state is checked.
     */
    private fun recreate() {
        rule.activityRule.scenario.recreate()
        rule.mainClock.advanceTimeBy(1_500)
        rule.waitForIdle()
    }

    @Test
    fun firstRunThenSignInTabsAndAScheduleSlotThatIsKept() {
        passSplashAndWalkthrough()
        signIn()
        rule.onNodeWithTag("partner_duty_screen").assertExists()
        rule.onNodeWithText("You are Offline").assertExists()
        rule.onNodeWithTag("nav_tab_EARNINGS").performClick()
        // The wallet loads asynchronously, so the test polls for up to 5 000 ms instead of
        // asserting at once.
        rule.waitUntil(5_000) { rule.onAllNodesWithTagExists("wallet_balance") }
        rule.onNodeWithTag("nav_tab_SCHEDULE").performClick()
        rule.onNodeWithTag("availability_slot_evening").performClick()
        rule.onNodeWithText("1 preferred slot(s) selected").assertExists()
        rule.onNodeWithText("Added Evening to your availability.").assertExists()

        // After recreation the walkthrough must stay hidden, because its seen flag was saved, and
        // the slot count must still read 1.
        recreate()
        rule.onNodeWithTag("partner_walkthrough").assertDoesNotExist()
        rule.onNodeWithText("1 preferred slot(s) selected").assertExists()

        rule.onNodeWithTag("nav_tab_PROFILE").performClick()
        // The hub is scrolled first because the sign-out button can lie below the visible area.
        rule.onNodeWithTag("partner_more_hub_screen").performScrollToNode(hasTestTag("sign_out_button"))
        rule.onNodeWithTag("sign_out_button").performClick()
        rule.onNodeWithTag("partner_sign_in_gate").assertExists()
    }

    @Test
    fun offerCardAcceptOpensTheSessionAndChatThenCompletionShowsTheCreditedWallet() {
        passSplashAndWalkthrough()
        signIn()
        // The offer is written straight through the repository, and getOrThrow turns a failed
        // Result into a test failure. A rate of 300 for 2 hours is 600, and the ₹480 payout
        // expected later is 80 percent of that.
        val offerId = runBlocking {
            HeyBuddyPartnerRepository(rule.activity).createIncomingDispatchOffer(
                PartnerBooking(customerName = "Meera", pickupVenue = "City Library", startOtp = "4821", hourlyRateInr = 300, durationHours = 2)
            ).getOrThrow()
        }
        rule.waitUntil(5_000) { rule.onAllNodesWithTagExists("partner_duty_screen") }
        rule.onNodeWithTag("partner_duty_screen").performScrollToNode(hasTestTag("offer_card_$offerId"))
        rule.onNodeWithText("₹480 net payout").assertExists()
        rule.onNodeWithTag("accept_$offerId").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithTagExists("mark_arrived_button") }
        rule.onNodeWithTag("active_session_overlay").performScrollToNode(hasTestTag("open_chat_button"))
        // Robolectric's shadow records the started intent instead of opening a dialer, so the test
        // can check its action and number.
        rule.onNodeWithTag("sos_dial_button").performClick()
        val dial = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:112", dial.dataString)
        rule.onNodeWithTag("open_chat_button").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithTagExists("session_chat_overlay") }
        rule.onNodeWithTag("chat_input").performTextInput("Wearing a blue jacket")
        rule.onNodeWithTag("chat_send_button").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("Wearing a blue jacket")).fetchSemanticsNodes().isNotEmpty() }
        // Besides the sent message, the chat must also hold a greeting, matched by substring.
        rule.onNodeWithText("Hi Meera, I have accepted", substring = true).assertExists()

        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithTag("partner_duty_screen").performScrollToNode(hasTestTag("open_session_button"))
        rule.onNodeWithTag("open_session_button").performClick()
        // The session then runs through arrive, OTP and complete. The OTP typed is 4821, the one
        // the booking was created with.
        rule.onNodeWithTag("mark_arrived_button").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithTagExists("otp_input") }
        rule.onNodeWithTag("otp_input").performTextInput("4821")
        rule.onNodeWithTag("verify_otp_button").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithTagExists("complete_session_button") }
        rule.onNodeWithTag("active_session_overlay").performScrollToNode(hasTestTag("complete_session_button"))
        rule.onNodeWithTag("complete_session_button").performClick()
        // Completion must show 480 in the wallet balance and close the session overlay.
        rule.waitUntil(5_000) { rule.onAllNodes(hasTestTag("wallet_balance") and androidx.compose.ui.test.hasText("₹480")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("active_session_overlay").assertDoesNotExist()
    }

    @Test
    fun profilePagesSaveKycAndResetTheAccount() {
        passSplashAndWalkthrough()
        signIn()
        rule.onNodeWithTag("nav_tab_PROFILE").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithTagExists("profile_page_MAIN_PROFILE") }
        rule.onNodeWithTag("profile_page_MAIN_PROFILE").performClick()
        rule.onNodeWithTag("main_profile_page").performScrollToNode(hasTestTag("field_city"))
        rule.onNodeWithTag("field_city").performTextInput("Pune")
        rule.onNodeWithTag("main_profile_page").performScrollToNode(hasTestTag("save_profile_button"))
        rule.onNodeWithTag("save_profile_button").performClick()
        // The saved message reports 1 of 6 verification steps done, and the KYC line on the hub
        // must repeat that count after going back.
        rule.waitUntil(5_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("Profile saved (1/6 verification steps done).")).fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithTag("profile_back").performClick()
        rule.onNodeWithText("KYC IN_PROGRESS · 1/6 steps").assertExists()
        rule.onNodeWithTag("profile_page_RATE_AND_SKILLS").performClick()
        rule.onNodeWithTag("rate_and_skills_page").performScrollToNode(hasTestTag("skill_event_companion"))
        // useUnmergedTree reaches texts that are merged into parent nodes, such as the COMING SOON
        // labels.
        rule.onAllNodes(androidx.compose.ui.test.hasText("COMING SOON"), useUnmergedTree = true).fetchSemanticsNodes().let { assertTrue(it.isNotEmpty()) }
        rule.onNodeWithTag("profile_back").performClick()
        rule.onNodeWithTag("profile_page_CHAT_AND_SAFETY").performClick()
        rule.onNodeWithTag("chat_and_safety_page").assertExists()
        rule.onNodeWithTag("profile_back").performClick()

        rule.onNodeWithTag("partner_more_hub_screen").performScrollToNode(hasTestTag("reset_account_button"))
        rule.onNodeWithTag("reset_account_button").performClick()
        // Reset needs a confirming click, after which the app must land back on the Duty tab.
        rule.onNodeWithText("Yes, Reset to 0 Data").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("Fresh start complete", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("nav_tab_DUTY").assertExists()
        rule.onNodeWithTag("partner_duty_screen").assertExists()
    }

    @Test
    fun pickedThemeIsKeptAfterRecreation() {
        passSplashAndWalkthrough()
        signIn()
        rule.onNodeWithTag("nav_tab_PROFILE").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithTagExists("appearance_row") }
        rule.onNodeWithTag("appearance_row").performClick()
        rule.onNodeWithTag("theme_option_DARK").performClick()
        rule.waitForIdle()
        // loadSavedMode reads the stored choice, which shows the pick was saved and not only
        // drawn.
        assertEquals(AppThemeMode.DARK, AppThemeMode.loadSavedMode(rule.activity))

        recreate()
        rule.onNodeWithTag("nav_tab_PROFILE").performClick()
        rule.onNodeWithTag("appearance_row").performClick()
        // After recreation the sheet must still mark DARK as active.
        rule.onNodeWithText("DARK ACTIVE").assertExists()
    }

    /**
     * Covers the update dialog states: channel switching, remind later, each drill and the
     * auto-update switch.
     */
    @Test
    fun updateDialogShowsChannelsDrillsAndRemindLater() {
        // No check on launch, so the dialog changes only on the steps below.
        rule.activity.getSharedPreferences("partner_update_prefs", 0).edit().putBoolean("auto_check_on_launch", false).commit()
        // commit() above writes synchronously, so the flag is stored before the splash is passed.
        passSplashAndWalkthrough()
        signIn()
        rule.onNodeWithTag("nav_tab_PROFILE").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithTagExists("partner_more_hub_screen") }
        rule.onNodeWithTag("partner_more_hub_screen").performScrollToNode(hasTestTag("check_updates_button"))
        rule.onNodeWithTag("check_updates_button").performClick()
        rule.onNodeWithText("Up to date (build 13)").assertExists()
        rule.onNodeWithTag("update_check_now").performScrollTo().performClick()
        // A real check may take longer, so this wait allows up to 10 000 ms.
        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("Update 1.3.0 available")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("channel_beta").performScrollTo().performClick()
        rule.onNodeWithText("Update 1.2.1-beta.1 available").assertExists()
        // Remind later hides the offer, so the dialog falls back to the up-to-date text.
        rule.onNodeWithTag("update_remind_later").performClick()
        rule.onNodeWithText("Up to date (build 13)").assertExists()
        rule.onNodeWithTag("drill_OPTIONAL").performScrollTo().performClick()
        rule.onNodeWithText("Update 1.2.1-beta.1 available").assertExists()
        rule.onNodeWithTag("drill_MANDATORY").performScrollTo().performClick()
        rule.onNodeWithText("Update 1.2.1-beta.1 required").assertExists()
        rule.onNodeWithTag("drill_MAINTENANCE").performScrollTo().performClick()
        rule.onNodeWithText("Maintenance").assertExists()
        // The last two drills must be rejected with a reason code instead of offering an update.
        rule.onNodeWithTag("drill_INSECURE_HTTP").performScrollTo().performClick()
        rule.onNodeWithText("Update rejected: INSECURE_TRANSPORT").assertExists()
        rule.onNodeWithTag("drill_TAMPERED_SIGNATURE").performScrollTo().performClick()
        rule.onNodeWithText("Update rejected: INVALID_MANIFEST_SIGNATURE").assertExists()
        rule.onNodeWithTag("switch_auto_update").performScrollTo().performClick()
        rule.onNodeWithTag("switch_auto_update").assertIsOn()
        rule.onNodeWithTag("update_close").performClick()
        rule.onNodeWithTag("update_dialog").assertDoesNotExist()
    }
}

/**
 * Predicate used inside waitUntil: it is true once at least one node with the tag is in the
 * semantics tree.
 */
private fun androidx.compose.ui.test.SemanticsNodeInteractionsProvider.onAllNodesWithTagExists(tag: String): Boolean =
    onAllNodes(androidx.compose.ui.test.hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
