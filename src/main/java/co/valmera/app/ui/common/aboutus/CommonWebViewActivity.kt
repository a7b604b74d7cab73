/*
 * Loads the url passed as PARAM_URL in a full-screen WebView, or finishes at once when it is
 * missing or empty.
 */
package co.valmera.app.ui.common.aboutus

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import co.valmera.app.ui.base.BaseActivity

/** A web page inside the app (PARAM_URL). */
class CommonWebViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra("PARAM_URL")
        if (url.isNullOrEmpty()) {
            finish()
            return
        }
        val webView = WebView(this)
        // With a WebViewClient set, followed links load inside this WebView rather than in a
        // separate browser.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        webView.loadUrl(url)
    }
}
