/*
 * Emits one empty incident list, giving collectors a fallback value.
 */
package com.example.viewmodel

import com.example.data.model.SafetyIncident
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<List<SafetyIncident>>.emitEmptyIncidents() {
    emit(emptyList())
}
