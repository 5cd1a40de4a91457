/*
 * Streams the Firestore document users/<userId> as a PartnerProfile and emits a new value on every
 * snapshot, or null while the document does not exist. A failure in the stream is reported once
 * through handleFirestoreError for a GET on that path and then rethrown to the collector. The one
 * exception is a cancellation with no Firestore error in its cause chain, which is rethrown
 * without being reported.
 */
package com.example.data.repository

import com.example.data.model.PartnerProfile
import com.example.data.remote.OperationType
import com.example.data.remote.handleFirestoreError
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.snapshots
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

internal suspend fun HeyBuddyPartnerRepository.emitPartnerProfile(
    collector: FlowCollector<PartnerProfile?>,
    userId: String
) {
    val path = "users/$userId"
    val flow = db.collection("users").document(userId)
        .snapshots()
        .map { snapshot -> snapshot.toObject(PartnerProfile::class.java) }
        .catch { e ->
            // Look through the cause chain for the Firestore error behind the failure
            val firestoreError = generateSequence(e) { it.cause }
                .filterIsInstance<FirebaseFirestoreException>()
                .firstOrNull()
            // A cancellation is rethrown without a report only when no Firestore error lies behind
            // it; one wrapping a Firestore error is still reported.
            if (firestoreError == null && e is CancellationException) {
                throw e
            }
            (firestoreError ?: e as? Exception)?.let {
                // A Throwable that is not an Exception and has no Firestore cause is rethrown
                // without a report.
                handleFirestoreError(it, OperationType.GET, path)
            }
            // The error is rethrown after the report, so the collector still sees the stream fail
            // rather than end quietly.
            throw e
        }
    collector.emitAll(flow)
}
