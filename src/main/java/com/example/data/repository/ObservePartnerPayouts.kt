/*
 * Streams a user's payout documents as live lists, turning each snapshot into PartnerPayout
 * objects (pending server timestamps estimated) sorted newest first. Stream errors are reported to
 * handleFirestoreError as a LIST on the payouts path, then rethrown.
 */
package com.example.data.repository

import com.example.data.model.PartnerPayout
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

/** Mirror `users/{userId}/payouts` into a Flow, sorted newest-first, with an
 * explicit `whereEqualTo("userId", userId)` filter. */
internal suspend fun FlowCollector<List<PartnerPayout>>.emitPartnerPayouts(
    repo: HeyBuddyPartnerRepository,
    userId: String,
) {
    // Used only to label error reports.
    val payoutsPath = "users/$userId/payouts"
    // Payouts with a null createdAt sort as Timestamp(0, 0), so they land last.
    val flow = repo.db.collection("users").document(userId).collection("payouts")
        .whereEqualTo("userId", userId)
        .snapshots()
        .map { snapshot ->
            snapshot
                .toObjects(
                    PartnerPayout::class.java,
                    DocumentSnapshot.ServerTimestampBehavior.ESTIMATE,
                )
                .sortedByDescending { it.createdAt ?: Timestamp(0, 0) }
        }
        .catch { exception ->
            // Report the first Firestore error in the cause chain (or the exception
            // itself), then rethrow; plain cancellations pass through unreported.
            val firestoreException = generateSequence(exception) { it.cause }
                .filterIsInstance<FirebaseFirestoreException>()
                .firstOrNull()
            // Cancellation with no Firestore cause ends collection quietly, without a report.
            if (firestoreException == null && exception is CancellationException) {
                throw exception
            }
            // An Error with no Firestore cause is not an Exception, so it is rethrown unreported.
            val reportable = firestoreException ?: (exception as? Exception)
            if (reportable != null) {
                handleFirestoreError(reportable, OperationType.LIST, payoutsPath)
            }
            // Rethrown so collectors see the failure; no fallback list is emitted.
            throw exception
        }
    // Suspends while the snapshot listener stays active.
    emitAll(flow)
}
