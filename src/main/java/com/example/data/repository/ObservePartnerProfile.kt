package com.example.data.repository

import com.example.data.model.PartnerProfile
import com.example.data.remote.OperationType
import com.example.data.remote.handleFirestoreError
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Map a document snapshot into a [PartnerProfile] or `null` if the doc does
 * not exist. */
internal fun Flow<DocumentSnapshot>.toPartnerProfiles(): Flow<PartnerProfile?> =
    map { documentSnapshot ->
        if (!documentSnapshot.exists()) {
            // A missing document emits null instead of failing, so observers see the profile
            // disappear.
            null
        } else {
            // ESTIMATE fills a pending server timestamp with a local estimate, so a just-written
            // profile does not briefly show null there.
            documentSnapshot.toObject(
                PartnerProfile::class.java,
                DocumentSnapshot.ServerTimestampBehavior.ESTIMATE,
            )
        }
    }

/** Report the first Firestore error in the cause chain of [throwable] (or
 * [throwable] itself if it is an exception) as a GET on [profilePath], then
 * rethrow [throwable]. Cancellations without a Firestore cause are rethrown
 * unreported. Always throws. */
internal fun handleObservePartnerProfileError(
    throwable: Throwable,
    profilePath: String,
): Nothing {
    val firestoreException = generateSequence(throwable) { it.cause }
        .filterIsInstance<FirebaseFirestoreException>()
        .firstOrNull()
    if (firestoreException == null && throwable is CancellationException) {
        throw throwable
    }
    // Throwables that are not Exceptions skip reporting but are still rethrown.
    val reportable = firestoreException ?: (throwable as? Exception)
    if (reportable != null) {
        handleFirestoreError(reportable, OperationType.GET, profilePath)
    }
    throw throwable
}
