/*
 * A WebView whose loadUrl(String) never loads on its own and instead passes the URL to the client
 * set through setFixedWebViewClient. That client is also installed as the regular webViewClient,
 * so it sees both these calls and the view's normal navigation callbacks.
 */
package com.garvatro.threeds.ui.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import android.webkit.WebViewClient

@SuppressLint("SetJavaScriptEnabled")
internal class ThreeDSWebView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    private var fixedWebViewClient: WebViewClient? = null

    // Loads are never performed directly; they are handed to the fixed client instead
    override fun loadUrl(url: String) {
        // With no client set the URL is dropped, and the client's boolean result is ignored.
        fixedWebViewClient?.shouldOverrideUrlLoading(this, url)
    }

    @JvmSynthetic
    fun setFixedWebViewClient(client: WebViewClient) {
        this.fixedWebViewClient = client
        webViewClient = client
    }
}
