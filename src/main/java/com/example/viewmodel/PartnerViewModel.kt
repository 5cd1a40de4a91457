package com.example.viewmodel

import com.example.data.model.PartnerBooking
import com.example.data.model.PartnerCatalog

suspend fun PartnerViewModel.verifyCustomerOtpAndStartSession(
    otpCandidate: String,
    booking: PartnerBooking
) {
    val enteredOtp = otpCandidate.trim()
    val expected = booking.startOtp.trim()
    // A stored OTP that isn't exactly four digits is treated as not yet issued, so no comparison
    // happens.
    if (expected.length != 4 || expected.any { !it.isDigit() }) {
        showTransientBanner(
            "Start OTP is not available for this booking yet. Wait for confirmation or ask the customer to refresh.",
            duration = 4000L
        )
        return
    }
    // Only length is checked here; four non-digit characters still reach the match call.
    if (enteredOtp.length != 4) {
        showTransientBanner("Enter the 4-digit Start OTP shown on the customer's app.", duration = 3500L)
        return
    }
    if (!PartnerCatalog.isStartOtpMatch(expected, enteredOtp)) {
        val who = booking.customerName.ifBlank { "the customer" }
        showTransientBanner(
            "Incorrect OTP ($enteredOtp). Please ask $who to confirm their 4-digit Start OTP.",
            duration = 4000L
        )
        return
    }
    val startedAt = System.currentTimeMillis()
    _liveSessionElapsedSeconds.value = 1L
    val updated = repository.updateBookingStatus(
        bookingId = booking.id,
        status = "ONGOING",
        startOtpVerified = true,
        sessionStartedAtMillis = startedAt,
        liveSessionActive = true
    )
    // A failed update shows no banner here.
    updated.onSuccess {
        showTransientBanner("OTP verified! Live session timer started.", duration = 3200L)
    }
}
