/*
 * Converts each Firestore query snapshot into ChatMessage objects and forwards them to the wrapped
 * collector, sorted by creation time.
 */
package com.example.data.repository

import com.example.data.model.ChatMessage
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class SessionMessagesMapCollector(
    private val collector: FlowCollector<List<ChatMessage>>,
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // ESTIMATE gives pending server timestamps a local estimate rather than null, so unsynced
        // writes still carry createdAt.
        val messages = value.toObjects(
            ChatMessage::class.java,
            DocumentSnapshot.ServerTimestampBehavior.ESTIMATE,
        )
        // Messages without a creation time sort first.
        val sorted = messages.sortedWith(
            compareBy { it.createdAt ?: Timestamp(0, 0) },
        )
        collector.emit(sorted)
    }
}
