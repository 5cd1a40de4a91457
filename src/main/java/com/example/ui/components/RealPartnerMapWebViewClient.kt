/*
 * Sets the shared map-ready flag true when the WebView reports that a page finished loading, after
 * the default handling runs.
 */
package com.example.ui.components

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

internal class RealPartnerMapWebViewClient(
    private val webMapReady: MutableState<Boolean>
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        webMapReady.value = true
    }
}
