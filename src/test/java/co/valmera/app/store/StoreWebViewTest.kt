/*
 * Tests the store web view that a bought batch's detail screen shows, and the "mobile" JavaScript
 * bridge its page calls. The page is loaded from the test server, and the bridge object is taken
 * from the web view's shadow and called directly, the way the page's script would call it. The
 * first test follows the bridge's state, deeplink and external-link calls, the web view client's
 * choice of which URLs stay inside, and the retry from the error layout. The second test takes the
 * content that the page's preview button would hand the bridge, through pageCall, and checks that
 * the player clips playback at the content's sample length.
 */
package co.valmera.app.store

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import co.valmera.app.R
import co.valmera.app.config.ConfigProvider
import co.valmera.app.ui.common.settings.SettingsActivity
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.valmera.app.ui.common.videostore.webview.StoreCommonWebViewFragment
import co.valmera.app.ui.common.videostore.webview.WebViewJSBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** A bought batch shows its course page from the server in the store web view, whose "mobile" bridge reaches the app. */
@RunWith(RobolectricTestRunner::class)
class StoreWebViewTest : StoreTestSupport() {

    /**
     * The course id is set in setUp and used to attach contents in the preview test.
     */
    private var physics = 0L

    @Before
    fun setUp() {
        startServer()
        signIn(202)
        physics = course("Physics Crash Course", 999f)
        batch(physics, "PHY1", "Physics morning batch")
    }

    @Test
    fun theCoursePageLoadsAndItsBridgeCallsReachTheApp() {
        val screen = page()
        val web = screen.findViewById<WebView>(R.id.web_view)
        val page = shadowOf(web).lastLoadedUrl
        assertEquals("${ConfigProvider.getBaseUrl()}pages/store/batches/PHY1", page)
        val html = URL(page).readText()
        // The HTML holds the course name and calls mobile.getDefaultState(), which shows that the
        // server rendered the page for this batch.
        assertTrue(html.contains("Physics Crash Course") && html.contains("mobile.getDefaultState()"))

        val bridge = shadowOf(web).getJavascriptInterface("mobile") as WebViewJSBridge
        bridge.updateSelectedState("Kerala")
        bridge.getDefaultState()
        idle()
        // updateSelectedState stores the state in the app's data manager.
        assertEquals("Kerala", app.dataManager.stateSelected)
        // getDefaultState answers by loading a javascript: URL that passes the stored state to the
        // page's fetchDefaultState as JSON.
        assertEquals("javascript:fetchDefaultState('{\"stateSelected\":\"Kerala\"}')", shadowOf(web).lastLoadedUrl)

        bridge.openDeeplink("""{"screen":"SCREEN_SETTINGS"}""")
        idle()
        assertEquals(SettingsActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        // An international organisation's page opens intent links, but none naming an app component, and a
        // malformed one is dropped.
        app.dataManager.setOrganizationDetailsJson("{\"isInternational\":1}")
        bridge.openExternalUrl("intent:#Intent;component=${app.packageName}/${SettingsActivity::class.java.name};end")
        bridge.openExternalUrl("intent:#Intent;S.a=b")
        idle()
        // Neither link starts an activity: the first names an app component and the second is
        // malformed.
        assertEquals(null, shadowOf(screen).nextStartedActivity)

        // Only the store's own pages stay in the web view, where the bridge gives out the access token.
        fun opensInside(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url); override fun isForMainFrame() = true; override fun isRedirect() = false
            override fun hasGesture() = true; override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
        }).not()
        assertTrue(opensInside("${ConfigProvider.getBaseUrl()}pages/store/batches/PHY1?tab=2"))
        assertTrue(!opensInside("https://example.org/"))

        // A failed page's retry shows the web view again.
        (screen.supportFragmentManager.findFragmentById(R.id.fragment_container) as StoreCommonWebViewFragment).showErrorLayout()
        screen.findViewById<View>(R.id.btn_retry).performClick()
        assertEquals(View.VISIBLE, web.visibility)
    }

    private fun page() = Robolectric.buildActivity(OnlineBatchDetailActivity::class.java, Intent(app, OnlineBatchDetailActivity::class.java)
        .putExtra("PARAM_BATCH_CODE", "PHY1").putExtra("PARAM_BATCH_NAME", "Physics morning batch")).setup().get()

    /**
     * The "mobile" interface is the bridge object the page's script calls.
     */
    private fun bridge(screen: OnlineBatchDetailActivity) = shadowOf(screen.findViewById<WebView>(R.id.web_view)).getJavascriptInterface("mobile") as WebViewJSBridge

    @Test
    fun aPreviewOfAnUnboughtCourseStopsAtItsSample() {
        // The content URL points at the server's health endpoint, and a 30-second sample turns on
        // sampling for this content.
        storeContent(physics, "Lesson 1", "http://127.0.0.1:$PORT/v1/health", sample = 30)
        val screen = page()
        // The user is signed in but has not bought the course, so the page offers a preview, and
        // its content string goes to the bridge as the page would pass it.
        bridge(screen).openPlayer(pageCall("PHY1", "Lesson 1", "preview")!!.first)
        idle()
        val player = Robolectric.buildActivity(OnlineExoPlayerActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        // The 30-second sample becomes a clip end of 30 × 1000 = 30,000 ms on the player's media
        // item.
        assertEquals(30_000L, player.exoPlayer!!.currentMediaItem!!.clippingConfiguration.endPositionMs)
    }
}
