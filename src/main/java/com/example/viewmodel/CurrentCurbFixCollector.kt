/*
 * Copies each collected snapped curb fix into the view model's state, so every new fix overwrites
 * the last.
 */
package com.example.viewmodel

import com.example.location.SnappedCurbFix
import kotlinx.coroutines.flow.FlowCollector

private class CurrentCurbFixCollector(
    private val viewModel: PartnerViewModel
) : FlowCollector<SnappedCurbFix> {
    override suspend fun emit(fix: SnappedCurbFix) {
        viewModel._currentCurbFix.value = fix
    }
}
