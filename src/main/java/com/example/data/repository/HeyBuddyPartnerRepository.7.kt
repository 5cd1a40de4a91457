package com.example.data.repository

import com.example.data.remote.OperationType
import com.example.data.remote.PartnerCloudBridge
import com.example.data.remote.handleFirestoreError
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

// This file shows part 7 of 9 of the HeyBuddyPartnerRepository class. This part holds the
// booking status update, which writes the booking to Firestore and then syncs it to the cloud bridge.
// Members used here but declared in other parts:
//   private fun requireUserId(): String
//   suspend fun awaitFirestoreWrite(task: Task<*>, timeoutMs: Long) (timeoutMs has a default value)
class HeyBuddyPartnerRepository(private val db: FirebaseFirestore) {
    companion object

    /** Update live booking status from partner side */
    suspend fun updateBookingStatus(
        bookingId: String,
        newStatus: String,
        otpVerified: Boolean? = null,
        sessionStartedEpochMs: Long? = null,
        elapsedSeconds: Long? = null,
        safetyCheckInPassed: Boolean? = null,
        distanceKm: Double? = null,
        etaMinutes: Long? = null,
        partnerLatitude: Double? = null,
        partnerLongitude: Double? = null,
        customerRatingGiven: Long? = null,
        customerFeedbackTags: String? = null,
        partnerName: String? = null
    ): Result<Unit> {
        // Any exception thrown inside, including the rethrown one, comes back as Result.failure.
        return runCatching {
            val userId = requireUserId()
            val docRef = db.collection("users").document(userId).collection("bookings").document(bookingId)
            val dispatchDocRef = db.collection("dispatch_bookings").document(bookingId)

            // These three fields are written on every call; the server fills in updatedAt at
            // commit time.
            val updates = mutableMapOf<String, Any>(
                "status" to newStatus,
                "partnerUserId" to userId,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // Null arguments add no key, so update() leaves those stored fields unchanged rather
            // than clearing them.
            partnerName?.let { updates["partnerName"] = it }
            otpVerified?.let { updates["otpVerified"] = it }
            sessionStartedEpochMs?.let { updates["sessionStartedEpochMs"] = it }
            elapsedSeconds?.let { updates["elapsedSeconds"] = it }
            safetyCheckInPassed?.let { updates["safetyCheckInPassed"] = it }
            distanceKm?.let { updates["distanceKm"] = it }
            etaMinutes?.let { updates["etaMinutes"] = it }
            partnerLatitude?.let { updates["partnerLatitude"] = it }
            partnerLongitude?.let { updates["partnerLongitude"] = it }
            customerRatingGiven?.let { updates["customerRatingGiven"] = it }
            customerFeedbackTags?.let { updates["customerFeedbackTags"] = it }

            try {
                val snap = docRef.get().await()
                // With no booking under the partner's own user, only the dispatch copy is written,
                // and update() fails there too if that document is missing.
                if (!snap.exists()) {
                    awaitFirestoreWrite(dispatchDocRef.update(updates))
                } else {
                    awaitFirestoreWrite(docRef.update(updates))
                    // Mirror to the dispatch copy; a failure here is ignored
                    try {
                        awaitFirestoreWrite(dispatchDocRef.update(updates))
                    } catch (e: Exception) {
                        Unit
                    }
                }

                // Cloud sync runs only after the Firestore writes succeed, and its failure never
                // fails this call.
                runCatching {
                    PartnerCloudBridge.syncBookingStatusToCloud(bookingId, newStatus)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                handleFirestoreError(e, OperationType.UPDATE, docRef.path)
                throw e
            }

            Unit
        }
    }

}
