/*
 * Emits one empty online buddy list, giving collectors a fallback value.
 */
package com.example.viewmodel

import com.example.data.model.PartnerProfile
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<List<PartnerProfile>>.emitEmptyOnlineBuddyDirectory() {
    emit(emptyList())
}
