/*
 * Builds the live bookings stream for one user and feeds it into a caller's collector. It queries
 * that user's bookings subcollection, filtered again on the same userId, and maps snapshots
 * through PartnerBookingsFlow. Failures are passed to handleFirestoreError as a LIST operation and
 * then rethrown.
 */
package com.example.data.repository

import com.example.data.model.PartnerBooking
import com.example.data.remote.OperationType
import com.example.data.remote.handleFirestoreError
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.snapshots
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll

@Suppress("ktlint:standard:function-naming")
internal class PartnerBookingsCollectBlock(
    private val userId: String,
    private val repository: HeyBuddyPartnerRepository,
) {
    suspend operator fun invoke(collector: FlowCollector<List<PartnerBooking>>) {
        // The path is used only to label the error report.
        val path = "users/$userId/bookings"
        repository.db.collection("users").document(userId).collection("bookings")
            .whereEqualTo("userId", userId)
            .snapshots()
            .let { firestoreFlow ->
                PartnerBookingsFlow(firestoreFlow)
            }
            .catch { throwable ->
                // Look for a Firestore error anywhere in the cause chain.
                val firestoreError = generateSequence(throwable) { it.cause }
                    .filterIsInstance<FirebaseFirestoreException>()
                    .firstOrNull()
                // A cancellation with no Firestore error in its cause chain is rethrown without
                // being reported as a query failure.
                if (firestoreError == null && throwable is CancellationException) {
                    throw throwable
                }
                (firestoreError ?: (throwable as? Exception))?.let { error ->
                    handleFirestoreError(error, OperationType.LIST, path)
                }
                // Each failure is rethrown after reporting, so the stream ends with that error
                // instead of completing quietly.
                throw throwable
            }
            .also { collector.emitAll(it) }
    }
}
