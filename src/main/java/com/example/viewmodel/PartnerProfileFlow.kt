/*
 * Turns a flow of nullable profiles into a flow of UI states by collecting upstream through a
 * mapping collector bound to the view model.
 */
package com.example.viewmodel

import com.example.data.model.PartnerProfile
import com.example.data.model.UiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PartnerProfileFlow(
    private val upstream: Flow<PartnerProfile?>,
    private val model: PartnerViewModel
) : Flow<UiState<PartnerProfile>> {
    override suspend fun collect(
        collector: FlowCollector<UiState<PartnerProfile>>
    ) {
        upstream.collect(PartnerProfileMapCollector(collector, model))
    }
}
