/*
 * Chat message record read from and written to Firestore, linked to a user and a booking, with
 * sender role and name, text and send time.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Unknown stored fields are ignored on read, and a null createdAt is filled in by the server on
 * write.
 */
@IgnoreExtraProperties
data class ChatMessage(
    @DocumentId val id: String = "",
    val userId: String = "",
    val bookingId: String = "",
    val senderRole: String = "PARTNER",
    val senderName: String = "",
    val text: String = "",
    @ServerTimestamp
    val createdAt: Timestamp? = null
)
