package co.valmera.app.ui.common.videostore.webview

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows the progress while a store page loads, and the error layout when the page itself fails to load. A link to
 * another site than the store's ([storeHost]) opens outside the app as the page's external links do, so only the
 * store's pages reach the "mobile" bridge, which hands out the access token.
 */
class StoreWebViewClient(private val callbacks: Callbacks, private val storeHost: String?) : WebViewClient() {

    interface Callbacks {
        fun setProgressVisible(isVisible: Boolean)
        fun showErrorLayout()
        fun openExternalUrl(externalUrl: String)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        if (request.url.host == storeHost) return false
        callbacks.openExternalUrl(request.url.toString())
        return true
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
