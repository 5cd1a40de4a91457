/*
 * Robolectric tests that drive PartnerViewModel through UPI withdrawals, KYC saves, rate and skill
 * edits and an account reset, checking both its state flows and the stored documents. setUp signs
 * in through signInNewPartner and builds a view model for the returned uid. Each action is
 * followed by settleUntil with the expected state, and only after that do the assertions read the
 * store through collection and document.
 */
package com.example.viewmodel

import com.example.PartnerTestSupport.app
import com.example.PartnerTestSupport.collection
import com.example.PartnerTestSupport.document
import com.example.PartnerTestSupport.newViewModel
import com.example.PartnerTestSupport.profileOf
import com.example.PartnerTestSupport.settleUntil
import com.example.PartnerTestSupport.signInNewPartner
import com.example.data.model.PartnerBooking
import com.example.data.repository.HeyBuddyPartnerRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PartnerProfileJobsTest {
    private lateinit var uid: String
    private lateinit var vm: PartnerViewModel
    private val repository get() = HeyBuddyPartnerRepository(app)

    @Before
    fun setUp() {
        uid = signInNewPartner()
        vm = newViewModel(uid)
    }

    /**
     * Seeds the balance through the repository, bypassing the view model, then waits until the
     * view model's profile shows the new amount.
     */
    private fun fundWallet(amountInr: Long) {
        runBlocking { repository.upsertPartnerProfile(profileOf(vm).copy(walletBalanceInr = amountInr)) }
        settleUntil { profileOf(vm).walletBalanceInr == amountInr }
    }

    @Test
    fun withdrawalsAreRecordedLowerTheBalanceAndStopAtTwoAWeek() {
        fundWallet(1_000)
        vm.withdrawEarningsToUpi(300, "asha@upi")
        // 1,000 − 300 leaves 700; the next 200 leaves 500 and makes two withdrawals this week.
        settleUntil { vm.payoutsState.value.size == 1 && profileOf(vm).walletBalanceInr == 700L }
        assertEquals("asha@upi", profileOf(vm).upiVpa)
        vm.withdrawEarningsToUpi(200, "asha@upi")
        settleUntil { vm.weeklyWithdrawalsCount.value == 2 && profileOf(vm).walletBalanceInr == 500L }

        // A third request in the same week must be refused: there are still two payout documents
        // and the balance stays at 500.
        vm.withdrawEarningsToUpi(100, "asha@upi")
        settleUntil { vm.statusBannerMessage.value?.startsWith("Weekly limit reached") == true }
        assertEquals(2, collection("users/$uid/payouts").size)
        assertEquals(500L, profileOf(vm).walletBalanceInr)
    }

    @Test
    fun withdrawalChecksTheUpiIdAndTheAmount() {
        fundWallet(100)
        vm.withdrawEarningsToUpi(50, "not-a-vpa")
        settleUntil { vm.statusBannerMessage.value == "Enter a valid UPI ID (e.g. yourname@upi)." }
        // The balance is 100, so 101 is out of range; the expected message takes its upper bound
        // from the balance.
        vm.withdrawEarningsToUpi(101, "asha@upi")
        settleUntil { vm.statusBannerMessage.value == "Enter an amount between ₹1 and ₹100." }
        assertTrue(collection("users/$uid/payouts").isEmpty())
    }

    @Test
    fun kycSaveGivesInProgressThenVerified() {
        // Setting only the city is expected to count one of six steps and move KYC to IN_PROGRESS.
        vm.updatePartnerKycProfile(profileOf(vm).copy(city = "Pune"))
        settleUntil { profileOf(vm).kycStatus == "IN_PROGRESS" && vm.statusBannerMessage.value == "Profile saved (1/6 verification steps done)." }

        vm.updatePartnerKycProfile(
            profileOf(vm).copy(displayName = "Asha", phone = "98xxxxxx10", aadhaarVerified = true, policeVerified = true, upiVpa = "asha@upi", languages = "Hindi, English")
        )
        settleUntil { profileOf(vm).kycStatus == "VERIFIED" }
        assertEquals("VERIFIED", document("users/$uid")?.get("kycStatus"))
    }

    @Test
    fun rateIsClampedAndSkillsToggleButNeverEmpty() {
        // 5,000 clamps to 999, and toggling shopping_assistance adds it after listening_companion,
        // which the profile already held. Next, 10 clamps up to 99 and toggling
        // listening_companion removes it.
        vm.updatePartnerRateAndSkills(5_000, "", "", toggledServiceId = "shopping_assistance")
        settleUntil { profileOf(vm).hourlyRateInr == 999L }
        assertEquals("listening_companion,shopping_assistance", profileOf(vm).activeServices)

        vm.updatePartnerRateAndSkills(10, "", "", toggledServiceId = "listening_companion")
        settleUntil { profileOf(vm).hourlyRateInr == 99L }
        assertEquals("shopping_assistance", profileOf(vm).activeServices)

        // Toggling the only remaining skill must leave it in place, so the set never empties; 149
        // is within range and is kept.
        vm.updatePartnerRateAndSkills(149, "", "", toggledServiceId = "shopping_assistance")
        settleUntil { profileOf(vm).hourlyRateInr == 149L }
        assertEquals("shopping_assistance", profileOf(vm).activeServices)
    }

    @Test
    fun resetClearsBookingsPayoutsAndTheProfile() {
        fundWallet(500)
        vm.withdrawEarningsToUpi(100, "asha@upi")
        settleUntil { vm.payoutsState.value.isNotEmpty() }
        // The offer is created straight through the repository, yet the reset must still delete it
        // from dispatch_bookings.
        val offerId = runBlocking { repository.createIncomingDispatchOffer(PartnerBooking(customerName = "Ravi", hourlyRateInr = 149)).getOrThrow() }
        vm.toggleAvailabilitySlot("morning", "Morning")
        settleUntil { profileOf(vm).preferredShift == "Morning" }

        vm.resetPartnerAccountToZero()
        // Waits for the reset flag to clear as well as for the banner, so the checks below read
        // the store only after the reset has finished.
        settleUntil { !vm.isResettingAccount.value && vm.statusBannerMessage.value?.startsWith("Fresh start complete") == true }
        assertTrue(collection("users/$uid/bookings").isEmpty())
        assertTrue(collection("users/$uid/payouts").isEmpty())
        assertNull(document("dispatch_bookings/$offerId"))
        assertEquals(0L, document("users/$uid")?.get("walletBalanceInr"))
        assertEquals("", document("users/$uid")?.get("preferredShift"))
        assertTrue(vm.selectedAvailabilitySlots.value.isEmpty())
    }
}
