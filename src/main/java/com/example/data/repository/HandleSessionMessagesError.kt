package com.example.data.repository

import com.example.data.remote.OperationType
import com.example.data.remote.handleFirestoreError
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException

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
