package co.valmera.app.store

import android.content.Intent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import co.valmera.app.R
import co.valmera.app.config.ConfigProvider
import co.valmera.app.ui.common.settings.SettingsActivity
import co.valmera.app.ui.common.offline.download.OfflineDownloadActivity
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.valmera.app.ui.common.videostore.webview.WebViewJSBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
        val screen = Robolectric.buildActivity(OnlineBatchDetailActivity::class.java, Intent(app, OnlineBatchDetailActivity::class.java)
            .putExtra("PARAM_BATCH_CODE", "PHY1").putExtra("PARAM_BATCH_NAME", "Physics morning batch")).setup().get()
        val web = screen.findViewById<WebView>(R.id.web_view)
        val page = shadowOf(web).lastLoadedUrl
        assertEquals("${ConfigProvider.getBaseUrl()}pages/store/batches/PHY1", page)
        val html = URL(page).readText()
        assertTrue(html.contains("Physics Crash Course") && html.contains("mobile.getDefaultState()"))

        val bridge = shadowOf(web).getJavascriptInterface("mobile") as WebViewJSBridge
        bridge.updateSelectedState("Kerala")
        bridge.getDefaultState()
        idle()
        assertEquals("Kerala", app.dataManager.stateSelected)
        assertEquals("javascript:fetchDefaultState('{\"stateSelected\":\"Kerala\"}')", shadowOf(web).lastLoadedUrl)

        bridge.openDeeplink("""{"screen":"SCREEN_SETTINGS"}""")
        idle()
        assertEquals(SettingsActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    private fun page() = Robolectric.buildActivity(OnlineBatchDetailActivity::class.java, Intent(app, OnlineBatchDetailActivity::class.java)
        .putExtra("PARAM_BATCH_CODE", "PHY1").putExtra("PARAM_BATCH_NAME", "Physics morning batch")).setup().get()

    private fun bridge(screen: OnlineBatchDetailActivity) = shadowOf(screen.findViewById<WebView>(R.id.web_view)).getJavascriptInterface("mobile") as WebViewJSBridge

    /** Where the player that the page's preview of the content [name] opens stops: its clip's end (ms). */
    private fun previewEnd(name: String): Long {
        val screen = page()
        bridge(screen).openPlayer(pageCall("PHY1", name, "preview")!!.first)
        idle()
        val intent = shadowOf(screen).nextStartedActivity
        val player = Robolectric.buildActivity(OnlineExoPlayerActivity::class.java, intent).setup().get()
        return player.exoPlayer!!.currentMediaItem!!.clippingConfiguration.endPositionMs
    }

    @Test
    fun aPreviewOfAnUnboughtCourseStopsAtItsSample() {
        val url = "http://127.0.0.1:$PORT/v1/health"
        storeContent(physics, "Lesson 1", url, sample = 30)
        storeContent(physics, "Lesson 2", url, sample = 45)
        storeContent(physics, "Lesson 3", url)
        assertEquals(30_000L, previewEnd("Lesson 1"))
        assertEquals(45_000L, previewEnd("Lesson 2"))
        // A content without a sample offers no preview.
        assertNull(pageCall("PHY1", "Lesson 3", "preview"))
    }

    @Test
    fun aPageThatFailsOffersTheDownloadsOnceThereAreSome() {
        val failed = object : WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse("http://127.0.0.1:$PORT/pages/store/batches/PHY1")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val fail = { screen: OnlineBatchDetailActivity ->
            screen.findViewById<WebView>(R.id.web_view).let { shadowOf(it).webViewClient.onReceivedError(it, failed, null) }
            screen.findViewById<View>(R.id.btn_offline_download)
        }
        assertEquals(View.GONE, fail(page()).visibility)

        storeContent(physics, "Lesson 9", "http://127.0.0.1:$PORT/v1/health")
        bridge(page()).handleContentDownload(pageCall("PHY1", "Lesson 9", "download")!!.first, false)
        waitFor { app.dataManager.getOfflineContents().any { it.status == 4 || it.status == 3 } }
        val screen = page()
        val button = fail(screen)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        assertEquals(OfflineDownloadActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
