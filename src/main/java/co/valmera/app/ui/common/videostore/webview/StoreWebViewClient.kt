package co.valmera.app.ui.common.videostore.webview

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Shows the progress while a store page loads, and the error layout when the page itself fails to load. */
class StoreWebViewClient(private val callbacks: Callbacks) : WebViewClient() {

    interface Callbacks {
        fun setProgressVisible(isVisible: Boolean)
        fun showErrorLayout()
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        callbacks.setProgressVisible(true)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        callbacks.setProgressVisible(false)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        if (request?.isForMainFrame == true) callbacks.showErrorLayout()
    }
}
