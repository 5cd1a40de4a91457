/*
 * Streams a user's messages live: each Firestore query snapshot is mapped to a time-sorted list by
 * SessionMessagesMapFlow, and upstream errors go to a handler keyed by the collection path.
 */
package com.example.data.repository

import com.example.data.model.ChatMessage
import com.google.firebase.firestore.snapshots
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<List<ChatMessage>>.emitSessionMessages(
    userId: String,
    repository: HeyBuddyPartnerRepository,
) {
    // Only used to label the error handler.
    val path = "users/$userId/messages"
    return emitAll(
        repository.db.collection("users")
            .document(userId)
            .collection("messages")
            .whereEqualTo("userId", userId)
            .snapshots()
            .let(::SessionMessagesMapFlow)
            .catch(sessionMessagesErrorHandler(path)),
    )
}
