/*
 * Streams the incidents subcollection under users/<userId> as a list, emitting a new list on every
 * snapshot. The list holds only the documents whose userId field matches userId and is ordered
 * newest createdAt first. Failures are handled as in the partner profile stream. They are reported
 * as a LIST on the subcollection path and then rethrown, except a bare cancellation.
 */
package com.example.data.repository

import com.example.data.model.SafetyIncident
import com.example.data.remote.OperationType
import com.example.data.remote.handleFirestoreError
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.snapshots
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

internal suspend fun HeyBuddyPartnerRepository.emitSafetyIncidents(
    collector: FlowCollector<List<SafetyIncident>>,
    userId: String
) {
    // This path is used only in error reports, and it names the same subcollection that the query
    // reads.
    val path = "users/$userId/incidents"
    // ESTIMATE gives incidents with a pending server timestamp a local estimate for createdAt
    // instead of null. An incident still without createdAt is compared as Timestamp(0, 0), so it
    // sorts after every dated one.
    val flow = db.collection("users").document(userId)
        .collection("incidents")
        .whereEqualTo("userId", userId)
        .snapshots()
        .map { snapshot ->
            snapshot.toObjects(SafetyIncident::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                .sortedByDescending { it.createdAt ?: Timestamp(0, 0) }
        }
        .catch { e ->
            // Look through the cause chain for the Firestore error behind the failure
            val firestoreError = generateSequence(e) { it.cause }
                .filterIsInstance<FirebaseFirestoreException>()
                .firstOrNull()
            if (firestoreError == null && e is CancellationException) {
                throw e
            }
            (firestoreError ?: e as? Exception)?.let {
                // Any other error is reported here, preferring the Firestore error from the cause
                // chain when there is one.
                handleFirestoreError(it, OperationType.LIST, path)
            }
            throw e
        }
    // This suspends until the snapshot stream fails or the collecting coroutine is cancelled, and
    // it forwards each sorted list as it arrives.
    collector.emitAll(flow)
}
