/*
 * Emits one empty payout list, giving collectors a fallback value.
 */
package com.example.viewmodel

import com.example.data.model.PartnerPayout
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<List<PartnerPayout>>.emitEmptyPayouts() {
    emit(emptyList())
}
