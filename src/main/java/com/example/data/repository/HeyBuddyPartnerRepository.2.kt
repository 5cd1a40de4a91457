package com.example.data.repository

import com.example.data.model.PartnerProfile
import com.example.data.remote.OperationType
import com.example.data.remote.handleFirestoreError
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

class HeyBuddyPartnerRepository(private val db: FirebaseFirestore = FirebaseFirestore.getInstance()) {

    companion object {
        /**
         * Caps the existence check at 2.5 seconds.
         */
        private const val FETCH_TIMEOUT_MS = 2_500L
    }

    private fun buildProfilePayload(
        id: String,
        partner: PartnerProfile,
        includeCreatedAt: Boolean
    ): Map<String, Any?> {
        val payload = mutableMapOf<String, Any?>(
            "userId" to id,
            "displayName" to partner.displayName,
            "email" to partner.email,
            "phone" to partner.phone,
            "city" to partner.city,
            "bio" to partner.bio,
            "hourlyRateInr" to partner.hourlyRateInr,
            "isOnline" to partner.isOnline,
            "kycStatus" to partner.kycStatus,
            "aadhaarVerified" to partner.aadhaarVerified,
            "policeVerified" to partner.policeVerified,
            "listeningCertified" to partner.listeningCertified,
            "upiVpa" to partner.upiVpa,
            "walletBalanceInr" to partner.walletBalanceInr,
            "totalEarnedInr" to partner.totalEarnedInr,
            "completedSessions" to partner.completedSessions,
            "rating" to partner.rating,
            "latitude" to partner.latitude,
            "longitude" to partner.longitude,
            "geohashCell" to partner.geohashCell,
            "h3HexCellId" to partner.h3HexCellId,
            "activeServices" to partner.activeServices,
            "languages" to partner.languages,
            "preferredShift" to partner.preferredShift,
            "serviceModeFilter" to partner.serviceModeFilter,
            "acceptanceRatePct" to partner.acceptanceRatePct,
            "onTimeArrivalPct" to partner.onTimeArrivalPct,
            "updatedAt" to FieldValue.serverTimestamp()
        )
        // Pass true only for the first write; otherwise a later set would overwrite the stored
        // creation time.
        if (includeCreatedAt) {
            payload["createdAt"] = FieldValue.serverTimestamp()
        }
        return payload
    }

    /**
     * Succeeds without writing when the profile document already exists.
     */
    suspend fun ensurePartnerProfileIfAbsent(defaultProfile: PartnerProfile): Result<Unit> = runCatching {
        val userId = requireUserId()
        val docRef = db.collection("users").document(userId)
        try {
            val existing = withTimeoutOrNull(FETCH_TIMEOUT_MS) {
                docRef.get().await()
            }
            // A timed-out read gives null, so a timeout falls through to the write below just as a
            // missing document does.
            if (existing?.exists() == true) return@runCatching
            // A new profile starts offline, with KYC pending and with zeroed earnings and rating
            val partner = defaultProfile.copy(
                userId = userId,
                isOnline = false,
                kycStatus = "PENDING",
                walletBalanceInr = 0L,
                totalEarnedInr = 0L,
                completedSessions = 0L,
                rating = 0.0
            )
            // set without merge options replaces the whole document with this payload, including
            // createdAt.
            val writeTask = docRef.set(buildProfilePayload(userId, partner, includeCreatedAt = true))
            awaitFirestoreWrite(writeTask)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, docRef.path)
            // Rethrowing after reporting lets runCatching return a failure instead of success.
            throw e
        }
    }

}
