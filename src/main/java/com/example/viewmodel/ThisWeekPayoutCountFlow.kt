/*
 * Turns a flow of payout lists into a flow of this-week payout counts by collecting upstream
 * through the counting collector.
 */
package com.example.viewmodel

import com.example.data.model.PartnerPayout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ThisWeekPayoutCountFlow(
    private val upstream: Flow<List<PartnerPayout>>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(ThisWeekPayoutCountCollector(collector))
    }
}
