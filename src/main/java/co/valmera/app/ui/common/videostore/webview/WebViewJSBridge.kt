/*
 * Exposes the methods a store page calls on the "mobile" object. Each takes its data as JSON text,
 * turns it into the app's models with Gson and forwards it to the screen's callbacks. Calls arrive
 * on a WebView background thread, so every method except getAccessToken posts its work to the main
 * looper and returns at once, giving the page nothing back. Results reach the page later through
 * the screen, and the view model is used only to read the token.
 */
package co.valmera.app.ui.common.videostore.webview

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.event.EventModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * The "mobile" object a store page calls. Each call carries its data as JSON and is handed to the screen on the main
 * thread; the page hears back through the screen's javascript callbacks.
 */
class WebViewJSBridge(private val callbacks: WebViewJSBridgeCallbacks, private val viewModel: LiveSessionViewModel?) {

    interface WebViewJSBridgeCallbacks {
        fun startFileDownload(contentBaseModel: ContentBaseModel)
        fun notifyDownloadProgress(id: Int, url: String?, status: Int, progress: Int)
        fun downloadAttachment(contentBaseModel: ContentBaseModel, attachment: Attachment, openOnFailure: Boolean)
        fun handleContentDownload(contentBaseModel: ContentBaseModel, isEncrypted: Boolean)
        fun onStoragePermissionCheck(isRequest: Boolean)
        fun setProgressVisible(isVisible: Boolean)
        fun showErrorLayout()
        fun setFullScreen(isFullScreen: Boolean)
        fun close()
        fun finishWithResult(resultData: Bundle)
        fun sendDefaultState()
        fun openTestStats(contentBaseModel: ContentBaseModel)
        fun updateSelectedState(state: String)
        fun onCourseSelected(courseId: String)
        fun openExternalUrl(externalUrl: String)
        fun openPlayer(it: ContentBaseModel)
        fun openTestScreen(it: ContentBaseModel, onlineTest: Boolean)
        fun openDeeplink(deeplinkModel: DeeplinkModel)
        fun onPaymentDeeplink(deeplinkModel: DeeplinkModel)
        fun openDeeplinkForResult(deeplinkModel: DeeplinkModel)
        fun launchCourseDeeplink(deeplinkModel: DeeplinkModel)
        fun openDeeplinkHandler(deeplinkModel: DeeplinkModel)
        fun trackEvent(eventModel: EventModel)
        fun onRefresh()
        fun refreshData()
    }

    private val gson = Gson()
    /**
     * Bound to the main looper so forwarded calls run where views and LiveData may be touched.
     */
    private val main = Handler(Looper.getMainLooper())

    private fun run(action: WebViewJSBridgeCallbacks.() -> Unit) {
        // Inside the block the callbacks are the innermost receiver, so a call such as close() in
        // the methods below goes to the callbacks, not back into this class.
        main.post { callbacks.action() }
    }

    /**
     * These helpers are called inside the posted blocks, so parsing happens on the main thread
     * when the post runs, not on the bridge thread.
     */
    private fun content(json: String): ContentBaseModel = gson.fromJson(json, ContentBaseModel::class.java)
    private fun deeplink(json: String): DeeplinkModel = gson.fromJson(json, DeeplinkModel::class.java)

    /**
     * Answered directly on the bridge thread rather than posted, so the page gets the token as the
     * call's return value; it is null without a view model.
     */
    @JavascriptInterface
    fun getAccessToken(): String? = viewModel?.getAccessToken()

    @JavascriptInterface
    fun startFileDownload(json: String) = run { startFileDownload(content(json)) }

    /**
     * The attachment comes as a second JSON string and is parsed separately.
     */
    @JavascriptInterface
    fun downloadAttachment(json: String, attachmentJson: String, openOnFailure: Boolean) =
        run { downloadAttachment(content(json), gson.fromJson(attachmentJson, Attachment::class.java), openOnFailure) }

    @JavascriptInterface
    fun handleContentDownload(json: String, isEncrypted: Boolean) = run { handleContentDownload(content(json), isEncrypted) }

    @JavascriptInterface
    fun checkStoragePermission(isRequest: Boolean) = run { onStoragePermissionCheck(isRequest) }

    @JavascriptInterface
    fun setProgressVisible(isVisible: Boolean) = run { setProgressVisible(isVisible) }

    @JavascriptInterface
    fun setFullScreen(isFullScreen: Boolean) = run { setFullScreen(isFullScreen) }

    @JavascriptInterface
    fun close() = run { close() }

    /** The page's answer as the screen's result: each of its top-level values as a string. */
    @JavascriptInterface
    fun finishWithResult(json: String) = run {
        val bundle = Bundle()
        // For example, {"status":"paid","amount":500,"meta":{"a":1}} gives status=paid, amount=500
        // and meta={"a":1}. Primitives lose their JSON quotes, objects and arrays stay as JSON
        // text, and a JSON null becomes the string null.
        gson.fromJson(json, JsonObject::class.java).entrySet().forEach {
            bundle.putString(it.key, if (it.value.isJsonPrimitive) it.value.asString else it.value.toString())
        }
        finishWithResult(bundle)
    }

    /**
     * getDefaultState returns nothing itself; the screen's sendDefaultState answers the page.
     */
    @JavascriptInterface
    fun getDefaultState() = run { sendDefaultState() }

    @JavascriptInterface
    fun openTestStats(json: String) = run { openTestStats(content(json)) }

    @JavascriptInterface
    fun updateSelectedState(state: String) = run { updateSelectedState(state) }

    @JavascriptInterface
    fun onCourseSelected(courseId: String) = run { onCourseSelected(courseId) }

    @JavascriptInterface
    fun openExternalUrl(url: String) = run { openExternalUrl(url) }

    @JavascriptInterface
    fun openPlayer(json: String) = run { openPlayer(content(json)) }

    @JavascriptInterface
    fun openTestScreen(json: String, onlineTest: Boolean) = run { openTestScreen(content(json), onlineTest) }

    @JavascriptInterface
    fun openDeeplink(json: String) = run { openDeeplink(deeplink(json)) }

    @JavascriptInterface
    fun onPaymentDeeplink(json: String) = run { onPaymentDeeplink(deeplink(json)) }

    @JavascriptInterface
    fun openDeeplinkForResult(json: String) = run { openDeeplinkForResult(deeplink(json)) }

    @JavascriptInterface
    fun launchCourseDeeplink(json: String) = run { launchCourseDeeplink(deeplink(json)) }

    @JavascriptInterface
    fun openDeeplinkHandler(json: String) = run { openDeeplinkHandler(deeplink(json)) }

    @JavascriptInterface
    fun trackEvent(json: String) = run { trackEvent(gson.fromJson(json, EventModel::class.java)) }

    @JavascriptInterface
    fun onRefresh() = run { onRefresh() }

    @JavascriptInterface
    fun refreshData() = run { refreshData() }
}
