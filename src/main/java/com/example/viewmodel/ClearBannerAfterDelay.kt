/*
 * Waits, then clears the status banner only if it still shows this message.
 */
package com.example.viewmodel

import kotlinx.coroutines.delay

private suspend fun PartnerViewModel.clearBannerAfterDelay(durationMs: Long, message: String) {
    delay(durationMs)
    if (_statusBannerMessage.value == message) {
        _statusBannerMessage.value = null
    }
}
