/*
 * Describes a partner record mapped to and from Firestore, with a default for every field so the
 * mapper can build it from partial documents. Unknown stored fields are ignored, the id comes from
 * the document key, and timestamps left null are filled by the server on write. Two computed
 * properties track onboarding progress from the stored fields.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Partner profile as stored in Firestore.
 */
@IgnoreExtraProperties
data class PartnerProfile(
    @DocumentId
    val id: String = "",
    val userId: String = "",

    // Identity & contact
    val displayName: String = "",
    val email: String = "",
    val phone: String = "",

    // Service scope
    val city: String = "",
    val bio: String = "",
    val hourlyRateInr: Long = PartnerCatalog.BASE_HOURLY_RATE_INR,
    val isOnline: Boolean = false,

    // Verification
    val kycStatus: String = "PENDING",
    val aadhaarVerified: Boolean = false,
    val policeVerified: Boolean = false,
    val listeningCertified: Boolean = false,

    // Payouts
    val upiVpa: String = "",
    val walletBalanceInr: Long = 0,
    val totalEarnedInr: Long = 0,
    val completedSessions: Long = 0,
    val rating: Double = 0.0,

    // Location
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val geohashCell: String = "",
    val h3HexCellId: String = "",          // H3 hexagonal cell ID

    // Capabilities
    val activeServices: String = "listening_companion",
    val languages: String = "",
    val preferredShift: String = "",
    val serviceModeFilter: String = "ALL",

    // Performance metrics
    val acceptanceRatePct: Long = 0,
    val onTimeArrivalPct: Long = 0,

    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null,
) {
    /**
     * Counts how many of six checks hold; name and phone together form one step. For example, with
     * a city, name and phone, and a UPI address set but nothing else, the count is 3.
     */
    val completedSetupStepsCount: Int
        get() = listOf(
            city.isNotBlank(),
            displayName.isNotBlank() && phone.isNotBlank(),
            aadhaarVerified,
            policeVerified,
            upiVpa.isNotBlank(),
            languages.isNotBlank(),
        ).count { it }

    /**
     * The literal 6 must match the number of checks in the list above, so it is true only when
     * every step passes.
     */
    val isSetupComplete: Boolean
        get() = completedSetupStepsCount == 6
}
