package com.example.data.repository

import com.example.data.model.PartnerProfile
import com.example.data.remote.OperationType
import com.example.data.remote.PartnerCloudBridge
import com.example.data.remote.handleFirestoreError
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

class HeyBuddyPartnerRepository {

    private val db = FirebaseFirestore.getInstance()

    companion object {
        private const val USERS_COLLECTION = "users"
        private const val BUDDY_DIRECTORY_COLLECTION = "buddy_directory"

    }

    /**
     * Updates the user's duty status and location, then refreshes or removes the buddy directory
     * entry and syncs the status to the cloud bridge.
     */
    suspend fun updateOnlineDutyStatus(
        isOnline: Boolean,
        latitude: Double,
        longitude: Double,
        geohashCell: String,
        h3HexCellId: String,
        partnerName: String,
        hourlyRateInr: Long,
        profileSnapshot: PartnerProfile?
    ): Result<Unit> = runCatching {
        val userId = requireUserId()
        val userRef = db.collection(USERS_COLLECTION).document(userId)
        val buddyRef = db.collection(BUDDY_DIRECTORY_COLLECTION).document(userId)

        try {
            val startFields = mapOf(
                "isOnline" to isOnline,
                "latitude" to latitude,
                "longitude" to longitude,
                "geohashCell" to geohashCell,
                "h3HexCellId" to h3HexCellId,
                "updatedAt" to FieldValue.serverTimestamp()
            )

            // The user document is written first. If this update fails, for example because the
            // document does not exist, the directory and cloud sync steps never run.
            awaitFirestoreWrite(userRef.update(startFields))

            // Directory failures do not fail the duty-status update.
            try {
                if (isOnline) {
                    // Lookup is capped at 1.5 s. A timeout gives null and is treated like a
                    // missing entry, so a new entry is built from profileSnapshot. With no
                    // snapshot, nothing is written.
                    val buddySnapshot = withTimeoutOrNull(1_500) {
                        buddyRef.get().await()
                    }
                    if (buddySnapshot?.exists() == true) {
                        awaitFirestoreWrite(buddyRef.update(startFields))
                    } else if (profileSnapshot != null) {
                        val resolvedProfile = profileSnapshot.copy(
                            userId = userId,
                            isOnline = true,
                            currentLatitude = latitude,
                            currentLongitude = longitude,
                            geohashCell = geohashCell,
                            h3HexCellId = h3HexCellId
                        )
                        // set replaces the whole document, and is used only when no existing entry
                        // was found.
                        awaitFirestoreWrite(buddyRef.set(buildProfilePayload(userId, resolvedProfile, includeCreatedAt = true)))
                    }
                } else {
                    // Going offline removes the directory entry entirely rather than marking it
                    // offline.
                    awaitFirestoreWrite(buddyRef.delete())
                }
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation is not swallowed by the broad catch
                // below.
                throw e
            } catch (e: Exception) {
                // Ignored.
            }

            // The cloud sync result is ignored.
            runCatching {
                // A blank name falls back to the signed-in display name, then to a fixed default.
                val resolvedName = partnerName.ifBlank {
                    auth.currentUser?.displayName ?: "HeyBuddy Partner"
                }
                PartnerCloudBridge.syncDutyStatus(
                    userId = userId,
                    partnerName = resolvedName,
                    isOnline = isOnline,
                    baseHourlyRateInr = hourlyRateInr,
                    lat = latitude,
                    lng = longitude
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The error is reported and then rethrown, so the outer runCatching returns it as a
            // failed Result.
            handleFirestoreError(e, OperationType.UPDATE, userRef.path)
            throw e
        }
    }

}
