package com.example.viewmodel

import com.example.data.model.PartnerBooking
import com.example.data.model.PartnerNavTab
import com.example.data.model.PartnerProfile
import com.example.data.model.UiState

suspend fun PartnerViewModel.completeActiveSessionAndSettle8020(
    booking: PartnerBooking,
    customerRatingGiven: Long,
    customerFeedbackTags: String
) {
    val bookedSeconds = booking.durationHours.coerceAtLeast(1) * 3600L
    val actualSeconds = (_liveSessionElapsedSeconds.value).coerceAtLeast(bookedSeconds)
    val finalNetPayout = booking.effectiveNetPayoutInr
    
    repository.updateBookingStatus(
        bookingId = booking.id,
        newStatus = "PAID",
        elapsedSeconds = actualSeconds,
        customerRatingGiven = customerRatingGiven.coerceIn(1L, 5L),
        customerFeedbackTags = customerFeedbackTags
    ).onSuccess {
        // Upsert 80% net settlement
        val currentProfile = (partnerProfileState.value as? UiState.Success)?.data ?: defaultPartnerProfile()
        val updated = currentProfile.copy(
            walletBalanceInr = currentProfile.walletBalanceInr + finalNetPayout,
            totalEarnedInr = currentProfile.totalEarnedInr + finalNetPayout,
            completedSessions = currentProfile.completedSessions + 1
        )
        repository.upsertPartnerProfile(updated)
        
        _liveSessionElapsedSeconds.value = 0L
        showTransientBanner("Session completed! ₹$finalNetPayout (80% net share) credited to your wallet.", 4000L)
        _selectedTab.value = PartnerNavTab.EARNINGS
    }
}
