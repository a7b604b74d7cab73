package co.valmera.app.ui.common.videostore.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/** The store's web view; cleanup() stops it and frees it when its screen goes. */
class StoreWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    fun cleanup() {
        stopLoading()
        removeJavascriptInterface("mobile")
        destroy()
    }
}
