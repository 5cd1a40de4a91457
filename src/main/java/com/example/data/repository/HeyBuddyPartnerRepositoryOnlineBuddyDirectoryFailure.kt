package com.example.data.repository

import com.example.data.model.PartnerProfile
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

// Emits an empty list on failure, but rethrows a cancellation that is not caused by Firestore.
internal suspend fun FlowCollector<List<PartnerProfile>>.emitOnlineBuddyFailure(error: Throwable) {
    // Search the whole cause chain, since a Firestore error may arrive wrapped inside a
    // cancellation.
    val firebaseError = generateSequence(error) { it.cause }
        .filterIsInstance<FirebaseFirestoreException>()
        .firstOrNull()
    // Swallowing a real cancellation would keep the collector running.
    if (firebaseError == null && error is CancellationException) throw error
    emit(emptyList())
}
