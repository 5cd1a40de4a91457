package com.example.data.repository

import com.example.data.model.PartnerBooking
import com.example.data.remote.OperationType
import com.example.data.remote.handleFirestoreError
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class HeyBuddyPartnerRepository(
    private val db: FirebaseFirestore
) {

    companion object

    suspend fun getBookingById(targetUserId: String, bookingId: String): Result<PartnerBooking?> = runCatching {
        val docRef = db.collection("users").document(targetUserId).collection("bookings").document(bookingId)
        try {
            val doc = docRef.get().await()
            if (doc.exists()) {
                // ESTIMATE fills server timestamps that are still pending with a local estimate
                // instead of null.
                doc.toObject(PartnerBooking::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            } else null
        } catch (e: CancellationException) {
            // Rethrown before the generic handler so cancellation is not reported as a Firestore
            // error.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.GET, docRef.path)
            // Rethrown after reporting so runCatching yields a failure.
            throw e
        }
    }

    suspend fun sendSessionMessage(bookingId: String, senderRole: String, senderName: String, text: String): Result<String> = runCatching {
        val uid = requireUserId()
        // "msg_" plus the first 12 hex characters of a dash-free UUID, giving a 16-character id.
        val messageId = "msg_" + UUID.randomUUID().toString().replace("-", "").take(12)

        val messageData = mapOf(
            "userId" to uid,
            "bookingId" to bookingId,
            "senderRole" to senderRole,
            "senderName" to senderName,
            "text" to text.trim(),
            "createdAt" to FieldValue.serverTimestamp()
        )
        // Stored under the caller's own uid, not the booking owner's.
        val docRef = db.collection("users").document(uid).collection("messages").document(messageId)
        try {
            docRef.set(messageData).awaitFirestoreWrite()
            messageId
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, docRef.path)
            throw e
        }
    }

}
