package co.valmera.app.ui.student.peerchallenge

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import co.valmera.app.ui.base.BaseActivity

/** A test's peer-challenge page (PARAM_URL) in a WebView, titled with the batch (PARAM_TITLE) and test (PARAM_TEST_NAME). */
class PeerChallengeWebViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        title = intent.getStringExtra("PARAM_TITLE")
        supportActionBar?.subtitle = intent.getStringExtra("PARAM_TEST_NAME")
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        intent.getStringExtra("PARAM_URL")?.let { webView.loadUrl(it) }
    }
}
