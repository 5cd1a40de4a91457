package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * An SOS or safety stop as reportSafetyIncident stores it under users/{uid}/incidents.
 */
@IgnoreExtraProperties
data class SafetyIncident(
    @DocumentId val id: String = "",
    val userId: String = "",
    val bookingId: String = "",
    val incidentType: String = "",
    val severity: String = "",
    val description: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val status: String = "ESCALATED",
    @ServerTimestamp
    val createdAt: Timestamp? = null
)
