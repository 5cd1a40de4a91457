package com.example.data.repository

import com.example.data.model.ChatMessage
import com.example.data.remote.OperationType
import com.example.data.remote.handleFirestoreError
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/** The catch block of the session messages flow, reporting under path. */
internal fun sessionMessagesErrorHandler(path: String): suspend FlowCollector<List<ChatMessage>>.(Throwable) -> Unit =
    { e -> handleSessionMessagesError(e, path) }

/**
 * Never returns normally: cancellation is rethrown unreported, anything else is reported under
 * path and rethrown, so callers get no recovery.
 */
internal fun handleSessionMessagesError(e: Throwable, path: String) {
    // Look through the cause chain for the Firestore error behind the failure
    val firestoreError = generateSequence(e) { it.cause }
        .filterIsInstance<FirebaseFirestoreException>()
        .firstOrNull()
    if (firestoreError == null && e is CancellationException) {
        throw e
    }
    (firestoreError ?: e as? Exception)?.let {
        handleFirestoreError(it, OperationType.LIST, path)
    }
    throw e
}
