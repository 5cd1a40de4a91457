/*
 * Turns a bookings-flow failure into an error state for the collector, unless it is plain
 * cancellation, which is rethrown so the coroutine still stops.
 */
package com.example.viewmodel

import com.example.data.model.PartnerBooking
import com.example.data.model.UiState
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<UiState<List<PartnerBooking>>>.handleBookingsError(error: Throwable) {
    // Prefer a Firestore exception anywhere in the cause chain; plain cancellation is rethrown
    val firestoreException = generateSequence(error) { it.cause }
        .filterIsInstance<FirebaseFirestoreException>()
        .firstOrNull()

    // A cancellation that wraps a Firestore failure still emits an error instead of being
    // rethrown.
    if (firestoreException == null && error is CancellationException) throw error

    val nonCancellationFirestoreException = firestoreException ?: error

    emit(UiState.Error(nonCancellationFirestoreException.message ?: "Failed to load partner bookings"))
}
