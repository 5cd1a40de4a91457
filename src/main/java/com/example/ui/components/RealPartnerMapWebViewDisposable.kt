/*
 * When the Compose effect is disposed, destroys the held WebView and clears the reference to it.
 */
package com.example.ui.components

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class RealPartnerMapWebViewDisposable(
    private val webViewRef: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        try {
            webViewRef.value?.destroy()
        } catch (_: Throwable) {
        }
        // This runs even if destroy threw, because every Throwable is swallowed.
        webViewRef.value = null
    }
}
