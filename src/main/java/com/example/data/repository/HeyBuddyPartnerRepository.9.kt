package com.example.data.repository

import com.example.data.remote.OperationType
import com.example.data.remote.handleFirestoreError
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

class HeyBuddyPartnerRepository {
    private val db = FirebaseFirestore.getInstance()

    suspend fun reportSafetyIncident(
        bookingId: String,
        incidentType: String,
        severity: String,
        description: String,
        latitude: Double,
        longitude: Double
    ): Result<String> = runCatching {
        val uid = requireUserId()
        val incidentId = "sos_" + UUID.randomUUID().toString().replace("-", "").take(12)
        val docRef = db.collection("users").document(uid).collection("incidents").document(incidentId)
        val data = mapOf(
            "userId" to uid,
            "bookingId" to bookingId.ifBlank { "GENERAL_SOS" },
            "incidentType" to incidentType,
            "severity" to severity,
            "description" to description.trim(),
            "latitude" to latitude,
            "longitude" to longitude,
            "status" to "ESCALATED",
            "createdAt" to FieldValue.serverTimestamp()
        )
        // Cancellation passes through untouched; other write errors are reported, then rethrown.
        try {
            awaitFirestoreWrite(docRef.set(data))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, docRef.path)
            throw e
        }
        incidentId
    }

    /**
     * Records a settled UPI payout for the current user and returns its generated UTR reference.
     */
    suspend fun recordInstantUpiPayout(amountInr: Long, upiVpa: String): Result<String> = runCatching {
        val uid = requireUserId()
        val txnId = "pay_" + UUID.randomUUID().toString().replace("-", "").take(12)
        val utrReference = "UTR" + System.currentTimeMillis().toString().takeLast(9)
        
        val docRef = db.collection("users").document(uid).collection("payouts").document(txnId)
        val data = mapOf(
            "userId" to uid,
            "amountInr" to amountInr,
            "upiVpa" to upiVpa.trim(),
            "referenceId" to utrReference,
            "status" to "SETTLED",
            "createdAt" to FieldValue.serverTimestamp()
        )
        try {
            awaitFirestoreWrite(docRef.set(data))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, docRef.path)
            throw e
        }
        utrReference
    }

    companion object
}
