/*
 * Payout record stored in Firestore: an INR amount sent to a UPI VPA, with a reference id, a
 * status and a server-set time.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Defaults on every field give Firestore a no-arg constructor to use on read, and status starts as
 * SETTLED.
 */
@IgnoreExtraProperties
data class PartnerPayout(
    @DocumentId val id: String = "",
    val userId: String = "",
    val amountInr: Long = 0L,
    val upiVpa: String = "",
    val referenceId: String = "",
    val status: String = "SETTLED",
    @ServerTimestamp
    val createdAt: Timestamp? = null
)
