/*
 * Page script calls onTilesLoaded, which @JavascriptInterface exposes, to set the shared map-ready
 * flag true.
 */
package com.example.ui.components

import android.webkit.JavascriptInterface
import androidx.compose.runtime.MutableState

internal class RealPartnerMapTilesBridge(
    private val webMapReady: MutableState<Boolean>
) {
    @JavascriptInterface
    fun onTilesLoaded() {
        webMapReady.value = true
    }
}
