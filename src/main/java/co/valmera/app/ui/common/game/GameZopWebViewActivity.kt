/*
 * Opens a game URL passed as EXT_GAME_URL in a WebView after checking that it is a non-empty http
 * or https address with a host. onCreate turns on JavaScript, DOM storage, cookies, third-party
 * cookies and autoplay, then loads the URL. GameWebViewClient intercepts every navigation. When
 * the page currently shown is on one of three allowed hosts, the new URL loads in place. Any other
 * URL goes to an external app through ACTION_VIEW, or a toast appears when no app can handle it.
 * onDestroy clears the cache and destroys the WebView.
 */
package co.valmera.app.ui.common.game

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.databinding.ActivityGameZopWebViewBinding
import java.net.MalformedURLException
import java.net.URL

class GameZopWebViewActivity : BaseActivity() {

    private lateinit var binding: ActivityGameZopWebViewBinding
    private var gameUrl: String? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGameZopWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Both a missing extra and an empty value end the screen before any WebView setup, and the
        // user sees the invalid-link message.
        if (!intent.hasExtra("EXT_GAME_URL") || TextUtils.isEmpty(intent.getStringExtra("EXT_GAME_URL"))) {
            showMessage(getString(R.string.invalid_link))
            finish()
            return
        }
        gameUrl = intent.getStringExtra("EXT_GAME_URL")
        if (!isWebUrl(gameUrl)) {
            showMessage(getString(R.string.invalid_link))
            finish()
            return
        }

        binding.webView.setSoundEffectsEnabled(true)
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.javaScriptCanOpenWindowsAutomatically = true
        binding.webView.settings.setGeolocationEnabled(true)
        binding.webView.settings.useWideViewPort = true
        binding.webView.settings.loadWithOverviewMode = true
        binding.webView.settings.allowContentAccess = true
        binding.webView.settings.databaseEnabled = true
        binding.webView.settings.loadsImagesAutomatically = true
        CookieManager.getInstance().setAcceptCookie(true)
        // Alpha 1 out of 255 makes the background nearly transparent black instead of the default
        // opaque white.
        binding.webView.setBackgroundColor(Color.argb(1, 0, 0, 0))
        binding.webView.settings.domStorageEnabled = true
        binding.webView.settings.databaseEnabled = true
        // Each of these guarded settings applies only on API levels that provide it; older devices
        // keep the WebView defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) CookieManager.getInstance()
            .setAcceptThirdPartyCookies(binding.webView, true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            // With this mode, http sub-resources on an https page are blocked.
            binding.webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            binding.webView.settings.mediaPlaybackRequiresUserGesture = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) WebView.setWebContentsDebuggingEnabled(
            false
        )
        // Hardware layer from KitKat onward; older versions render in software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            binding.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            binding.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        binding.webView.settings.allowFileAccess = true
        binding.webView.webViewClient = GameWebViewClient()
        // gameUrl was already validated as non-null, so the empty-string fallback only satisfies
        // the nullable type.
        binding.webView.loadUrl(gameUrl ?: "")
    }

    override fun onDestroy() {
        super.onDestroy()
        // The cache, including disk files because of the true argument, is cleared before destroy,
        // since a destroyed WebView must not be called again.
        binding.webView.clearCache(true)
        binding.webView.destroy()
    }

    private fun isWebUrl(url: String?): Boolean {
        if (url == null) return false
        val uri = Uri.parse(url)
        // A URL with no scheme, such as a bare path, is rejected here before the host check runs.
        val scheme = uri.scheme ?: return false
        return (scheme.equals("https", ignoreCase = true) || scheme.equals("http", ignoreCase = true)) &&
            !TextUtils.isEmpty(uri.host)
    }

    private class GameWebViewClient : WebViewClient() {
        /**
         * The decision uses the host of the page currently shown (view.url), not the target URL.
         * This is a substring test, so any host containing one of the allowed strings counts.
         * Returning true on every path stops the WebView from navigating by itself, so allowed
         * links are loaded explicitly through loadUrl.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            super.shouldOverrideUrlLoading(view, url)
            var base = ""
            try {
                base = URL(view?.url).host
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }
            if (view != null) {
                if (base.contains("gamezop.com") || base.contains("securegw.paytm.in") || base.contains(
                        "hdfcbank.com"
                    )
                )
                    view.loadUrl(url ?: "")
                else url?.let {
                    launchExternalUrl(view, it)
                }
            }
            return true
        }

        private fun launchExternalUrl(view: WebView, url: String) {
            // queryIntentActivities with MATCH_DEFAULT_ONLY lists the apps able to open the URL.
            // An empty list shows the no-application toast instead of calling startActivity.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            val list =
                view.context.packageManager.queryIntentActivities(
                    intent,
                    PackageManager.MATCH_DEFAULT_ONLY
                )
            if (list.size > 0) {
                view.context.startActivity(intent)
            } else {
                Toast.makeText(
                    view.context,
                    ValmeraApplication.context.getString(R.string.no_application_found),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    }

}
