package de.lorvenix.gba

import android.content.Intent
import android.net.Uri
import android.webkit.WebView

/**
 * The page's bridge to the app. Results picked for the page reach it through its JavaScript
 * callback onGbaResult(uri).
 */
class WebViewJavascriptInterface(val webView: WebView) {

    companion object {
        // The bridge attached last.
        lateinit var instance: WebViewJavascriptInterface
    }

    /**
     * Each new bridge replaces instance, so results go to the page of the WebView created last.
     */
    init {
        instance = this
    }

    fun processCameraResult(data: Intent?) = sendToPage(data?.data)

    fun processFileChooserResult(data: Intent?) = sendToPage(data?.data)

    fun processAttachmentPickerResult(data: Intent?) = sendToPage(data?.data)

    fun sendToPage(uri: Uri?) {
        // post runs the script on the WebView's thread. A null uri reaches the page as the text
        // 'null'.
        webView.post { webView.evaluateJavascript("onGbaResult('$uri')", null) }
    }
}
