package com.example.data.repository

import com.example.data.model.PartnerProfile
import com.example.data.remote.OperationType
import com.example.data.remote.handleFirestoreError
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

class HeyBuddyPartnerRepository(
    private val db: FirebaseFirestore
) {
    companion object

    // Writes the partner profile to the user document and keeps the buddy directory entry in step
    // with the online flag. Failures on the directory entry don't fail the upsert.
    suspend fun upsertPartnerProfile(profile: PartnerProfile): Result<Unit> = runCatching {
        val uid = requireUserId()
        val userRef = db.collection("users").document(uid)
        val directoryRef = db.collection("buddy_directory").document(uid)

        try {
            // A timeout yields null and is handled like a missing document, so the profile is
            // written with set and createdAt.
            val existingUser = withTimeoutOrNull(2_500L) { userRef.get(Source.DEFAULT).await() }
            val existing = existingUser != null && existingUser.exists()

            if (existing) {
                val payload = buildProfilePayload(uid, profile, includeCreatedAt = false)
                awaitFirestoreWrite(userRef.update(payload))

                try {
                    if (profile.isOnline) {
                        val existingDirectory = withTimeoutOrNull(1_500L) { directoryRef.get(Source.DEFAULT).await() }
                        if (existingDirectory != null && existingDirectory.exists()) {
                            // Reuses the user payload, which has no createdAt, so the entry's
                            // existing createdAt stays.
                            awaitFirestoreWrite(directoryRef.update(payload))
                        } else {
                            awaitFirestoreWrite(directoryRef.set(buildProfilePayload(uid, profile, includeCreatedAt = true)))
                        }
                    } else {
                        // Going offline removes the directory entry instead of flagging it.
                        awaitFirestoreWrite(directoryRef.delete())
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the best-effort catch below can't swallow it.
                    throw e
                } catch (e: Exception) {
                    // Directory sync is best effort.
                    Unit
                }
            } else {
                val payload = buildProfilePayload(uid, profile, includeCreatedAt = true)
                awaitFirestoreWrite(userRef.set(payload))
                if (profile.isOnline) {
                    try {
                        awaitFirestoreWrite(directoryRef.set(payload))
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Directory sync is best effort.
                    }
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // The error is reported, then rethrown so runCatching returns a failed Result.
            handleFirestoreError(e, OperationType.WRITE, userRef.path)
            throw e
        }
    }

}
