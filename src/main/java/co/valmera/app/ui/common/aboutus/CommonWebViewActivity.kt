package co.valmera.app.ui.common.aboutus

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import co.valmera.app.ui.base.BaseActivity

/** Shows the web page of the PARAM_URL extra inside the app. */
class CommonWebViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        intent.getStringExtra("PARAM_URL")?.let { webView.loadUrl(it) }
    }
}
