package com.example.data.repository

import com.example.data.model.ChatMessage
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each Firestore [QuerySnapshot] to a list of messages sorted by creation time. */
class SessionMessagesMapFlow(
    private val upstream: Flow<QuerySnapshot>,
) : Flow<List<ChatMessage>> {
    /**
     * Each collect call subscribes to upstream separately, wrapping the downstream collector so
     * every snapshot is mapped.
     */
    override suspend fun collect(collector: FlowCollector<List<ChatMessage>>) {
        upstream.collect(SessionMessagesMapCollector(collector))
    }
}
