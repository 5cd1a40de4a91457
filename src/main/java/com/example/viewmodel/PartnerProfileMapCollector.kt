/*
 * Wraps each upstream profile in a success state, and uses the view model's default profile in its
 * place when upstream emits null.
 */
package com.example.viewmodel

import com.example.data.model.PartnerProfile
import com.example.data.model.UiState
import kotlinx.coroutines.flow.FlowCollector

internal class PartnerProfileMapCollector(
    private val collector: FlowCollector<UiState<PartnerProfile>>,
    private val model: PartnerViewModel
) : FlowCollector<PartnerProfile?> {
    override suspend fun emit(value: PartnerProfile?) {
        collector.emit(UiState.Success(value ?: model.defaultPartnerProfile()))
    }
}
