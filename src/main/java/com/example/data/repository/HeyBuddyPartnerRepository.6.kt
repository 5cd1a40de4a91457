package com.example.data.repository

import com.example.data.model.PartnerBooking
import com.example.data.model.PartnerCatalog
import com.example.data.remote.OperationType
import com.example.data.remote.handleFirestoreError
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import java.util.concurrent.CancellationException

class HeyBuddyPartnerRepository(
    private val db: FirebaseFirestore
) {

    suspend fun createIncomingDispatchOffer(offer: PartnerBooking): Result<String> = runCatching {
        val uid = requireUserId()
        // A blank id becomes "hb_" plus 12 hex characters. Both documents share this id.
        val id = offer.id.ifBlank {
            "hb_" + UUID.randomUUID().toString().replace("-", "").take(12)
        }

        val bookingRef = db.collection("users").document(uid)
            .collection("bookings").document(id)
        val dispatchRef = db.collection("dispatch_bookings").document(id)

        // Durations below one hour bill as one hour. The clamped value is what gets stored, so it
        // matches gross: rate 500 for 0 hours gives gross 500.
        val hours = offer.durationHours.coerceAtLeast(1L)
        val gross = offer.hourlyRateInr * hours
        val payout = PartnerCatalog.computeNetPartnerPayout(gross)
        // Commission is the remainder, so payout plus commission always equals gross.
        val commission = gross - payout

        // Blank customer or partner ids fall back to the signed-in user.
        val payload: Map<String, Any?> = mapOf(
            "userId" to uid,
            "customerUserId" to offer.customerUserId.ifBlank { uid },
            "partnerUserId" to offer.partnerUserId.ifBlank { uid },
            "partnerName" to offer.partnerName,
            "customerName" to offer.customerName,
            "customerRating" to offer.customerRating,
            "customerPhoneMasked" to offer.customerPhoneMasked,
            "serviceId" to offer.serviceId,
            "serviceTitle" to offer.serviceTitle,
            "bookingMode" to offer.bookingMode,
            "status" to offer.status,
            "pickupVenue" to offer.pickupVenue,
            "pickupLatitude" to offer.pickupLatitude,
            "pickupLongitude" to offer.pickupLongitude,
            "partnerLatitude" to offer.partnerLatitude,
            "partnerLongitude" to offer.partnerLongitude,
            "scheduledDate" to offer.scheduledDate,
            "scheduledTime" to offer.scheduledTime,
            "durationHours" to hours,
            "hourlyRateInr" to offer.hourlyRateInr,
            "grossAmountInr" to gross,
            "buddyPayoutInr" to payout,
            "platformCommissionInr" to commission,
            "startOtp" to offer.startOtp,
            "otpVerified" to offer.otpVerified,
            "customerNotes" to offer.customerNotes,
            "distanceKm" to offer.distanceKm,
            "etaMinutes" to offer.etaMinutes,
            "sessionStartedEpochMs" to offer.sessionStartedEpochMs,
            "elapsedSeconds" to offer.elapsedSeconds,
            "safetyCheckInPassed" to offer.safetyCheckInPassed,
            "customerRatingGiven" to offer.customerRatingGiven,
            "customerFeedbackTags" to offer.customerFeedbackTags,
            "createdAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp()
        )

        try {
            awaitFirestoreWrite(bookingRef.set(payload))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The error is reported with the booking path, then rethrown so the Result is a
            // failure and the dispatch copy is never written.
            handleFirestoreError(e, OperationType.CREATE, bookingRef.path)
            throw e
        }

        // Runs only after the user's booking write succeeded. If this copy fails, the booking
        // stays without a dispatch copy and the id is still returned as success.
        try {
            awaitFirestoreWrite(dispatchRef.set(payload))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Failures writing the dispatch copy are ignored.
        }

        id
    }

    companion object
}
