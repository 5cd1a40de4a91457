/*
 * Finishes a live session by marking the booking PAID with the billed time and a clamped customer
 * rating. Only after that write succeeds does it credit the booking's net payout to the stored
 * wallet, clear the live timer, show a banner and switch to the earnings tab. A failed status
 * write only shows a retry banner, so the wallet and timer stay untouched.
 */
package com.example.viewmodel

import com.example.data.model.PartnerBooking
import com.example.data.model.PartnerNavTab
import com.example.data.model.PartnerProfile
import kotlinx.coroutines.flow.first

suspend fun PartnerViewModel.completeActiveSessionAndSettle8020(
    booking: PartnerBooking,
    customerRatingGiven: Long,
    customerFeedbackTags: String
) {
    // At least one hour is billed: durationHours 0 gives 3600 seconds, and 2 gives 7200.
    val bookedSeconds = booking.durationHours.coerceAtLeast(1) * 3600L
    // The recorded time never drops below the booked span: 5000 elapsed seconds on a 2-hour
    // booking records 7200, while 9000 records 9000.
    val actualSeconds = (_liveSessionElapsedSeconds.value).coerceAtLeast(bookedSeconds)
    // The credit comes from the booking alone, so extra elapsed time does not change it.
    val finalNetPayout = booking.effectiveNetPayoutInr
    
    repository.updateBookingStatus(
        bookingId = booking.id,
        newStatus = "PAID",
        elapsedSeconds = actualSeconds,
        customerRatingGiven = customerRatingGiven.coerceIn(1L, 5L),
        customerFeedbackTags = customerFeedbackTags
    ).onSuccess {
        // Upsert 80% net settlement onto the stored profile, not the screen's state, which may still
        // be loading or hold the default shown after an error; an unreadable profile is left as is.
        val storedProfile = runCatching { repository.observePartnerProfile(currentUserId).first() ?: defaultPartnerProfile() }
        storedProfile.onSuccess { currentProfile ->
            val updated = currentProfile.copy(
                walletBalanceInr = currentProfile.walletBalanceInr + finalNetPayout,
                totalEarnedInr = currentProfile.totalEarnedInr + finalNetPayout,
                completedSessions = currentProfile.completedSessions + 1
            )
            repository.upsertPartnerProfile(updated)
        }
        
        // The timer resets even when the wallet read failed, because the booking is already PAID.
        _liveSessionElapsedSeconds.value = 0L
        showTransientBanner(
            if (storedProfile.isSuccess) "Session completed! ₹$finalNetPayout (80% net share) credited to your wallet."
            else "Session completed, but your wallet could not be read to credit ₹$finalNetPayout.",
            4000L
        )
        _selectedTab.value = PartnerNavTab.EARNINGS
    }.onFailure {
        showTransientBanner("Could not complete the session. Check your connection and try again.", 4000L)
    }
}
