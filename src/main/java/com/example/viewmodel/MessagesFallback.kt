/*
 * Emits one empty message list, giving collectors a fallback value.
 */
package com.example.viewmodel

import com.example.data.model.ChatMessage
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<List<ChatMessage>>.emitEmptyMessages() {
    emit(emptyList())
}
