/*
 * A WebChromeClient that swaps the page for its full-screen video and back, and passes file
 * picking and camera or microphone requests on to listeners set by the screen. It also shows a
 * loading view until the page reports 100. Full screen is tracked by customView and
 * customViewCallback, which are set together on show and cleared together on hide.
 * filePathCallback holds the page's pending file request until the screen answers it.
 */
package co.valmera.app.ui.common.videostore.webview

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * The store web view's chrome: a page's full-screen video (shown in the custom view container), its file chooser,
 * its camera and microphone requests, and its loading progress.
 */
class ConfirmDialog(
    private val flVideoContainer: ViewGroup?,
    private val vCustomView: ViewGroup?,
    private val vLoading: View?,
    private val webView: WebView?
) : WebChromeClient() {

    interface DialogListener {
        fun setFullScreen(isFullScreen: Boolean)
    }

    interface FileChooserListener {
        fun openFileChooser(params: WebChromeClient.FileChooserParams?)
    }

    interface PermissionListener {
        fun handlePermissionRequest(request: PermissionRequest?)
        fun handleAudioPermissionRequest(request: PermissionRequest?)
        fun handleCameraPermissionRequest(request: PermissionRequest?)
    }

    var filePathCallback: ValueCallback<Array<Uri>>? = null
    var uploadMessage: ValueCallback<Uri>? = null
    private var dialogListener: DialogListener? = null
    private var fileChooserListener: FileChooserListener? = null
    private var permissionListener: PermissionListener? = null
    private var customView: View? = null
    private var customViewCallback: CustomViewCallback? = null

    fun setDialogListener(listener: DialogListener) {
        dialogListener = listener
    }

    fun setFileChooserListener(listener: FileChooserListener) {
        fileChooserListener = listener
    }

    fun setPermissionListener(listener: PermissionListener) {
        permissionListener = listener
    }

    /** Whether a back press is taken by leaving the page's full-screen video (which this then leaves). */
    fun canGoBack(): Boolean {
        // Returning true tells the caller the back press was used to leave full screen, so it
        // should not also go back.
        if (customView == null) return false
        onHideCustomView()
        return true
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        vLoading?.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // A second video while one is full screen is told at once that it has been hidden, and the
        // first stays in place.
        if (customView != null) return callback?.onCustomViewHidden() ?: Unit
        customView = view
        customViewCallback = callback
        vCustomView?.addView(view)
        vCustomView?.visibility = View.VISIBLE
        flVideoContainer?.visibility = View.GONE
        webView?.visibility = View.GONE
        dialogListener?.setFullScreen(true)
    }

    override fun onHideCustomView() {
        vCustomView?.removeView(customView)
        vCustomView?.visibility = View.GONE
        flVideoContainer?.visibility = View.VISIBLE
        webView?.visibility = View.VISIBLE
        // The callback tells the page's player it left full screen; the fields are cleared
        // afterwards so a later back press returns false.
        customViewCallback?.onCustomViewHidden()
        customView = null
        customViewCallback = null
        dialogListener?.setFullScreen(false)
    }

    override fun onShowFileChooser(view: WebView?, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?): Boolean {
        // A request still waiting is answered with null first, as the WebView expects each
        // callback to be answered, before the new one is kept.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = callback
        fileChooserListener?.openFileChooser(params)
        // True means the app takes the request; the screen must later pass the picked files, or
        // null, to filePathCallback.
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        val resources = request?.resources.orEmpty()
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE in resources
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE in resources
        // A request for both goes to the combined handler and either one alone to its own handler.
        // Anything else is refused, and a null request has no resources, so it reaches deny, where
        // ?. makes the call a no-op.
        when {
            video && audio -> permissionListener?.handlePermissionRequest(request)
            audio -> permissionListener?.handleAudioPermissionRequest(request)
            video -> permissionListener?.handleCameraPermissionRequest(request)
            else -> request?.deny()
        }
    }
}
