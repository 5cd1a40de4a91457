/*
 * Models a partner booking as read from and written to Firestore, with every constructor parameter
 * defaulted so the mapper can build it from a document that lacks fields. The document id fills
 * id, and timestamps left null are set by the server on write. The getters derive a payout amount
 * and classify the raw status string into session, offer or finished groups.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Document fields with no matching property are ignored when mapping.
 */
@IgnoreExtraProperties
data class PartnerBooking(
    @DocumentId val id: String = "",
    val userId: String = "",
    val customerUserId: String = "",
    val partnerUserId: String = "",
    val partnerName: String = "",
    val customerName: String = "",
    val customerRating: Double = 0.0,
    val customerPhoneMasked: String = "",
    val serviceId: String = "listening_companion",
    val serviceTitle: String = "Listening & Talk Companion",
    val bookingMode: String = "EMOTIONAL_COMPANION",
    val status: String = "NEW_REQUEST",
    val pickupVenue: String = "",
    val pickupLatitude: Double = 0.0,
    val pickupLongitude: Double = 0.0,
    val partnerLatitude: Double = 0.0,
    val partnerLongitude: Double = 0.0,
    val scheduledDate: String = "",
    val scheduledTime: String = "",
    val durationHours: Long = 0L,
    val hourlyRateInr: Long = 0L,
    val grossAmountInr: Long = 0L,
    val buddyPayoutInr: Long = 0L,
    val platformCommissionInr: Long = 0L,
    val startOtp: String = "",
    val otpVerified: Boolean = false,
    val customerNotes: String = "",
    val distanceKm: Double = 0.0,
    val etaMinutes: Long = 0L,
    val sessionStartedEpochMs: Long = 0L,
    val elapsedSeconds: Long = 0L,
    val safetyCheckInPassed: Boolean = false,
    val customerRatingGiven: Long = 0L,
    val customerFeedbackTags: String = "",
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
) {
    // Stored payout first, otherwise derived from the gross amount or the hourly rate
    val effectiveNetPayoutInr: Long
        get() = when {
            // A positive stored payout wins even when gross amount or rate are also set.
            buddyPayoutInr > 0L -> buddyPayoutInr
            grossAmountInr > 0L -> PartnerCatalog.computeNetPartnerPayout(grossAmountInr)
            // Duration is raised to at least one hour, so a rate of 500 with durationHours 0
            // computes the payout from 500.
            hourlyRateInr > 0L -> PartnerCatalog.computeNetPartnerPayout(
                hourlyRateInr * durationHours.coerceAtLeast(1L)
            )
            else -> 0L
        }

    /**
     * Status is matched as an exact, case-sensitive string, so an unlisted status makes all three
     * flags false.
     */
    val isActiveSession: Boolean
        get() = status in setOf(
            "ACCEPTED",
            "EN_ROUTE",
            "ARRIVED",
            "ONGOING"
        )

    /**
     * The default status of NEW_REQUEST makes a freshly defaulted booking count as an incoming
     * offer.
     */
    val isIncomingOffer: Boolean
        get() = status in setOf(
            "NEW_REQUEST",
            "PENDING",
            "CONFIRMED"
        )

    val isCompletedOrPaid: Boolean
        get() = status in setOf("COMPLETED", "PAID")
}
