package com.example.data.repository

import com.example.data.model.PartnerProfile
import com.example.data.remote.PartnerCloudBridge
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

// This file shows one part of the HeyBuddyPartnerRepository class. This part resets a partner
// account to zero: it clears the user's collections, dispatch records and directory entry, then
// writes a fresh profile and syncs duty status.
// Members used here, declared in other parts:
//   private fun requireUserId(): String
//   private suspend fun <T> awaitFirestoreWrite(task: Task<T>, timeoutMs: Long): T
//   private fun buildProfilePayload(uid: String, profile: PartnerProfile, includeCreatedAt: Boolean): Map<String, Any?>
class HeyBuddyPartnerRepository(private val db: FirebaseFirestore) {

    companion object

    suspend fun resetPartnerAccountToZero(
        displayName: String,
        email: String,
    ): Result<Unit> = runCatching {
        // This runs outside the inner guards, so a missing user fails the reset before anything is
        // deleted.
        val uid = requireUserId()
        val userRef = db.collection("users").document(uid)
        val directoryRef = db.collection("buddy_directory").document(uid)

        // Cleanup steps are best effort: a failed query or delete does not stop the reset.
        for (subcollection in listOf("bookings", "messages", "chats", "incidents", "safety_incidents", "payouts")) {
            runCatching {
                // A timed-out query yields null and that subcollection is skipped. Each delete is
                // caught on its own, so one failure does not stop the rest.
                withTimeoutOrNull(3_500) { userRef.collection(subcollection).get().await() }
                    ?.documents
                    ?.forEach { doc -> runCatching { awaitFirestoreWrite(doc.reference.delete(), 2_000L) } }
            }
        }

        // A booking matching both fields is deleted twice. Any error from the second attempt is
        // caught.
        for (field in listOf("partnerUserId", "userId")) {
            runCatching {
                withTimeoutOrNull(3_000) {
                    db.collection("dispatch_bookings")
                        .whereEqualTo(field, uid)
                        .get()
                        .await()
                }
                    ?.documents
                    ?.forEach { doc -> runCatching { awaitFirestoreWrite(doc.reference.delete(), 2_000L) } }
            }
        }

        // The directory entry is only deleted here, never recreated.
        runCatching { awaitFirestoreWrite(directoryRef.delete(), 2_500L) }

        val cleanProfile = PartnerProfile(
            uid = uid,
            displayName = displayName.ifBlank { "HeyBuddy Partner" },
            email = email,
            bio = "",
            responseTime = "",
            city = "",
            hourlyRateInr = 149L,
            isVerified = false,
            verificationStatus = "PENDING",
            onDuty = false,
            isOnline = false,
            isSuspended = false,
            photoUrl = "",
            totalSessions = 0L,
            totalEarningsInr = 0L,
            walletBalanceInr = 0L,
            rating = 0.0,
            latitude = 0.0,
            longitude = 0.0,
            languages = "",
            upiId = "",
            serviceType = "listening_companion",
            gender = "",
            phone = "",
            audiencePreference = "ALL",
            lastActiveAt = 0L,
            updatedAt = 0L,
        )
        // Only this write is left unguarded, so a failure here fails the returned Result. A set
        // without merge replaces the whole user document, dropping any stale fields.
        awaitFirestoreWrite(userRef.set(buildProfilePayload(uid, cleanProfile, includeCreatedAt = true)), 4_000L)

        // This runs after the profile write and reports off duty at 0.0, 0.0, matching the fresh
        // profile. A sync failure is ignored.
        runCatching {
            PartnerCloudBridge.syncDutyStatus(
                partnerId = uid,
                displayName = cleanProfile.displayName,
                onDuty = false,
                hourlyRateInr = cleanProfile.hourlyRateInr,
                latitude = 0.0,
                longitude = 0.0,
            )
        }

        Unit
    }

}
