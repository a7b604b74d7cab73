/*
 * Hosts a WebView that loads the page URL passed in the fragment arguments and lets that page
 * drive native features through a JavaScript bridge registered as "mobile". Requests from the page
 * (downloads, deeplinks, players, tests, permissions, full screen, closing) arrive as callbacks
 * from the bridge, the web client and the ConfirmDialog chrome client, all implemented here.
 * Outcomes go back to the page as javascript: URLs built by loadOnWebView, usually with a Gson
 * JSON string as the argument. Activity results come back through launchers registered in
 * onViewCreated. State shared across callbacks includes the binding, the chrome client's pending
 * file callbacks, the last WebView permission request and the download-in-progress and destroyed
 * flags.
 */
package co.valmera.app.ui.common.videostore.webview

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkInfo
import co.valmera.app.utils.ViewUtils
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.event.EventModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.common.offline.download.OfflineDownloadActivity
import co.valmera.app.ui.common.offline.manager.OfflineManager
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
import co.valmera.app.ui.common.videostore.batchdetail.FileDownloadWorker
import co.valmera.app.ui.common.videostore.teststats.StoreTestStatsActivity
import co.valmera.app.ui.student.cms.instructions.InstructionsActivity
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import co.valmera.app.utils.AppConstants.DownloadState
import co.valmera.app.utils.AppConstants.ProductScope
import co.valmera.app.utils.AppConstants.TestType
import co.valmera.app.utils.AppConstants.TriState
import co.valmera.app.utils.FileUtils
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import co.valmera.app.databinding.FragmentStoreWebviewBinding
import co.valmera.app.databinding.LayoutRetryBinding
import co.valmera.app.utils.DownloadListener
import co.valmera.app.ui.common.videostore.webview.LiveSessionViewModel
import co.valmera.app.ui.common.videostore.webview.StoreWebViewClient
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import co.valmera.app.utils.DeeplinkNavigator
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.PermissionHelper
import co.valmera.app.utils.FileDownloadHelper
import co.valmera.app.utils.PermissionUseCase
import co.valmera.app.utils.analytics.Analytics
import co.valmera.app.ui.common.videostore.webview.MobileUpdateContract
import co.valmera.app.ui.common.videostore.webview.PaymentResultContract
import co.valmera.app.ui.common.videostore.webview.PlayerCloseContract
import co.valmera.app.events.HideProgressEvent
import co.valmera.app.events.InjectionEvent
import co.valmera.app.ui.common.videostore.webview.ConfirmDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Implements the callback interfaces of the bridge, the web client and ConfirmDialog, so every
 * page-originated action is routed back into this one fragment.
 */
class StoreCommonWebViewFragment : BaseFragment(), WebViewJSBridge.WebViewJSBridgeCallbacks,
    StoreWebViewClient.Callbacks, ConfirmDialog.DialogListener, ConfirmDialog.FileChooserListener,
    ConfirmDialog.PermissionListener {

    companion object {
        /**
         * Both values travel in the arguments bundle and are read back in onCreate; enableSecure
         * is compared against TriState values, and a missing key falls back to TriState.YES there.
         */
        fun newInstance(url: String, enableSecure: Int): StoreCommonWebViewFragment {
            val fragment = StoreCommonWebViewFragment()
            val bundle = Bundle()
            bundle.putString(PARAM_ARG_URL, url)
            bundle.putInt(PARAM_ARG_ENABLE_SECURE, enableSecure)
            fragment.arguments = bundle
            return fragment
        }

        private const val PARAM_ARG_URL: String = "PARAM_ARG_URL"
        private const val PARAM_ARG_ENABLE_SECURE: String = "PARAM_ARG_ENABLE_SECURE"
    }

    //region Properties
    private var destroyed = false

    /**
     * Every launcher stays null until setupActivityResultLaunchers runs, and callers use ?.launch,
     * so a request made before that point is silently dropped.
     */
    private var fileChooserLauncher: ActivityResultLauncher<Intent>? = null
    private var deeplinkLauncher: ActivityResultLauncher<Intent>? = null

    private var paymentDeeplinkLauncher: ActivityResultLauncher<Intent>? = null
    private var paymentUpdateLauncher: ActivityResultLauncher<Intent>? = null
    private var playerCloseLauncher: ActivityResultLauncher<Intent>? = null
    private var testAttemptLauncher: ActivityResultLauncher<Intent>? = null
    private var webviewCallbackLauncher: ActivityResultLauncher<Intent>? = null
    private var liveClassLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * ConfirmDialog serves as the WebChromeClient; it holds the pending filePathCallback and
     * uploadMessage that the file chooser result handlers complete and clear.
     */
    private var chromeClient: ConfirmDialog? = null
    private var url: String? = null

    /**
     * Holds only the most recent WebView permission request; each handle*PermissionRequest
     * overwrites it, so only one outstanding request can be answered when the system dialog
     * returns.
     */
    private var pendingPermissionRequest: PermissionRequest? = null

    private var binding: FragmentStoreWebviewBinding? = null

    private var viewModel: LiveSessionViewModel? = null
    private var offlineManager: OfflineManager? = null
    /**
     * Limits startFileDownload to one worker-based download at a time; set after the start
     * notification and cleared in handleZipStatus once the work reaches a finished state.
     */
    private var isDownloading = false
    /**
     * Makes initInjection a one-shot call, so the injection event is sent at most once per
     * fragment instance.
     */
    private var injected = false

    /**
     * Defaults to TriState.YES, so without arguments the window is still marked secure in
     * onCreateView.
     */
    private var secureEnabled: Int? = TriState.YES.value


    private val disposables = CompositeDisposable()
    //endregion

    //region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, url stays null, the WebView loads nothing and the web client receives
        // a null host.
        arguments?.let { args ->
            this.url = args.getString(PARAM_ARG_URL)
            secureEnabled = args.getInt(PARAM_ARG_ENABLE_SECURE, TriState.YES.value)
        }
        // The view model must exist before onViewCreated, because observeLiveData and the
        // JavaScript bridge both receive it.
        initViewModel()
        val app = baseApplication as ValmeraApplication
        offlineManager = app.getOfflineManager()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentStoreWebviewBinding.inflate(inflater, container, false)
        // FLAG_SECURE is set on the host activity's window, so it covers the whole activity;
        // nothing in this fragment clears it, and setFullScreen leaves it in place because that
        // method only touches its own two flags.
        if (ViewUtils.isTrue(secureEnabled)) {
            requireActivity().window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        // Reset on each view creation so download callbacks that check this flag act again after
        // the view is rebuilt; onDestroy sets it back to true.
        destroyed = false
        return binding?.root
    }

    override fun onViewCreated(view: View) {
        // Launchers are registered before setupWebView, so the bridge and client callbacks that
        // launch activities find them ready; observers are attached before the page starts
        // loading.
        setupActivityResultLaunchers()
        observeLiveData()
        setupWebView()
        setupRetryLayout()

        val application = requireActivity().application as ValmeraApplication
        // The subscription is added to disposables so onDestroy can dispose it; stream errors are
        // only logged.
        disposables.add(
            application.getEventBus().toObservable().subscribe(
                { handleRxEvent(it) },
                { error -> logError(error) }
            )
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Disposes the event-bus subscription and cleans up the WebView before the flag is set, so
        // late download callbacks see destroyed as true.
        if (!disposables.isDisposed) disposables.dispose()
        binding?.webView?.cleanup()
        destroyed = true
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }
    //endregion

    //region View Model Observers
    fun observeLiveData() {
        // Each LiveData emission is turned into a JavaScript call on the page; the observers are
        // bound to the fragment's own lifecycle, not the view's.
        viewModel?.getProgressLiveData()?.observe(this) { handleFileDownloadProgress(it) }
        viewModel?.getOfflineListLiveData()?.observe(this) { handleOfflineDownloadList(it) }
        viewModel?.getTokenRefreshLiveData()?.observe(this) { handleAccessTokenRefresh(it) }
    }
    //endregion

    //region Injection
    override fun initInjection() {
        // Returns on any call after the first, so the InjectionEvent reaches the application event
        // bus only once.
        if (injected) return
        injected = true
        val applicationContext = requireContext().applicationContext as ValmeraApplication
        applicationContext.getEventBus().send(InjectionEvent())
    }
    //endregion

    //region WebView Setup
    fun setupWebView() {
        // The chrome client gets the video and custom-view containers and the progress bar, which
        // it uses for full-screen video and the loading indicator.
        chromeClient = ConfirmDialog(
            flVideoContainer = binding?.videoContainer,
            vCustomView = binding?.customViewContainer,
            vLoading = binding?.progressBar,
            webView = binding?.webView
        )
        // The fragment registers as all three listeners, so dialog, file chooser and permission
        // events from the page end up in this class.
        chromeClient?.setDialogListener(this)
        chromeClient?.setFileChooserListener(this)
        chromeClient?.setPermissionListener(this)
        binding?.webView?.webChromeClient = chromeClient

        // Remote debugging of web contents is turned off for every WebView in the process, not
        // just this one.
        WebView.setWebContentsDebuggingEnabled(false)
        binding?.webView?.settings?.apply {
            useWideViewPort = true
            javaScriptEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
            // With MIXED_CONTENT_NEVER_ALLOW an https page cannot load http subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Replaces the whole user agent with a fixed string, so the page sees this value and
            // not the default WebView user agent.
            userAgentString = "Mobile-Android"
            setRenderPriority(WebSettings.RenderPriority.HIGH)
        }

        binding?.webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // The web client receives only the host of the initial URL, or null when no URL was given.
        binding?.webView?.webViewClient = StoreWebViewClient(this, url?.let { Uri.parse(it).host })
        url?.let { binding?.webView?.loadUrl(it) }
        binding?.webView?.isLongClickable = false
        // Page scripts reach the bridge as window.mobile; the bridge receives both this fragment
        // and the view model.
        binding?.webView?.addJavascriptInterface(WebViewJSBridge(this, viewModel), "mobile")
    }
    //endregion

    //region Retry Layout
    fun setupRetryLayout() {
        // Wires the error layout that showErrorLayout reveals: retry reloads the page, and the
        // second button opens the offline downloads screen.
        binding?.errorLayout?.let { retryLayout ->
            retryLayout.btnRetry?.setOnClickListener { view ->
                onRetryClick(retryLayout, view)
            }
            retryLayout.btnOfflineDownload.setOnClickListener { view ->
                onOfflineDownloadClick(view)
            }
        }
    }

    /**
     * Reverses showErrorLayout: shows the progress bar, reloads the current page, and swaps the
     * WebView back in place of the retry layout.
     */
    private fun onRetryClick(retryLayout: LayoutRetryBinding, view: View) {
        binding?.progressBar?.let { ViewUtils.show(it) }
        binding?.webView?.reload()
        binding?.webView?.visibility = View.VISIBLE
        retryLayout.root.visibility = View.GONE
    }

    private fun onOfflineDownloadClick(view: View) {
        startActivity(Intent(requireContext(), OfflineDownloadActivity::class.java))
    }
    //endregion

    //region Activity Result Handling
    fun setupActivityResultLaunchers() {
        // Each launcher feeds one handler that answers the page: the file chooser completes the
        // chrome client callback, and the others call onMobileUpdate, onPaymentUpdated,
        // onPlayerClose, onTestAttempted, the webview-quit functions or onLiveClassEnd.
        fileChooserLauncher = this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleFileChooserResult(result)
        }

        deeplinkLauncher = this.registerForActivityResult(MobileUpdateContract()) { result ->
            handleMobileUpdate(result)
        }

        // paymentDeeplinkLauncher and paymentUpdateLauncher share PaymentResultContract but report
        // to different page functions, onMobileUpdate and onPaymentUpdated; onPaymentDeeplink
        // picks one by screen name.
        paymentDeeplinkLauncher = this.registerForActivityResult(PaymentResultContract()) { result ->
            handleMobileUpdateV2(result)

        }

        paymentUpdateLauncher = this.registerForActivityResult(PaymentResultContract()) { result ->
            handlePaymentUpdate(result)
        }

        playerCloseLauncher = this.registerForActivityResult(PlayerCloseContract()) { result ->
            handlePlayerClose(result)
        }

        testAttemptLauncher = this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleTestAttempted(result)
        }

        webviewCallbackLauncher = this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleWebviewCallback(result)
        }

        liveClassLauncher = this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleLiveClassEnd(result)
        }
    }

    /**
     * Supports both chrome client callback styles: a pending filePathCallback is completed with a
     * Uri array through handleFileChooserActivityResult, otherwise a pending uploadMessage gets a
     * single Uri. For a cancelled pick, results stays null and uploadMessage receives null, so the
     * pending callback is still answered.
     */
    private fun handleFileChooserResult(result: ActivityResult) {
        var results: Uri? = null
        if (result.data?.data != null && result.resultCode == Activity.RESULT_OK) {
            results = result.data?.data
        }

        chromeClient?.let { client ->
            if (client.filePathCallback != null) {
                // Passes 101 so the request-code guard in handleFileChooserActivityResult lets the
                // result through.
                handleFileChooserActivityResult(101, result.resultCode, result.data)
            } else if (client.uploadMessage != null) {
                client.uploadMessage?.onReceiveValue(results)
                // Cleared after use so a later chooser result cannot answer the same callback
                // twice.
                client.uploadMessage = null
            }
        }
    }

    /**
     * The JSON object is placed inside single quotes, so the page receives it as a string argument
     * that it has to parse.
     */
    private fun handleMobileUpdate(json: JsonObject?) {
        json ?: return
        loadOnWebView("javascript:onMobileUpdate('$json')")
    }

    private fun handleMobileUpdateV2(json: JsonObject?) {
        json ?: return
        loadOnWebView("javascript:onMobileUpdate('$json')")
    }

    private fun handlePaymentUpdate(json: JsonObject?) {
        json ?: return
        loadOnWebView("javascript:onPaymentUpdated('$json')")
    }

    private fun handlePlayerClose(json: JsonObject?) {
        json ?: return
        loadOnWebView("javascript:onPlayerClose('$json')")
    }

    /**
     * Any non-null result, whatever its result code, tells the page a test attempt ended.
     */
    private fun handleTestAttempted(result: ActivityResult?) {
        result ?: return
        loadOnWebView("javascript:onTestAttempted()")
    }

    /**
     * Only RESULT_OK results reach the page; a cancelled activity sends nothing. For extra
     * INSTALLMENT_PAYMENT_SUCCESS the page gets
     * onWebviewQuit('{"WEB_VIEW_CALLBACK":"INSTALLMENT_PAYMENT_SUCCESS","paymentStatus":"INSTALLMENT_PAYMENT_SUCCESS"}'),
     * and a missing or unknown extra produces onWebviewQuit() with no argument.
     */
    private fun handleWebviewCallback(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val callbackData = result.data?.getStringExtra("WEB_VIEW_CALLBACK")
            when (callbackData) {
                "INSTALLMENT_PAYMENT_SUCCESS", "INSTALLMENT_PAYMENT_FAILURE" -> {
                    val json = JsonObject().apply {
                        addProperty("WEB_VIEW_CALLBACK", callbackData)
                        addProperty("paymentStatus", callbackData)
                    }
                    loadOnWebView("javascript:onWebviewQuit('$json')")
                }

                "INTERNATIONAL_RELOAD_SCREEN" -> {
                    // If the extra is absent, the Kotlin template inserts the text null between
                    // the quotes.
                    val data = result.data?.getStringExtra("PARAM_WEB_VIEW_CALLBACK_DATA")
                    loadOnWebView("javascript:onInternationalReloadScreen('$data')")
                }

                else -> {
                    loadOnWebView("javascript:onWebviewQuit()")
                }

            }
        }
    }

    /**
     * The result is ignored; every return from the live class launcher triggers onLiveClassEnd.
     */
    private fun handleLiveClassEnd(result: ActivityResult?) {
        loadOnWebView("javascript:onLiveClassEnd()")
    }
    //endregion

    //region Event Handling
    private fun handleRxEvent(obj: Any) {
        // Only HideProgressEvent is acted on; every other object on the application bus is
        // ignored.
        if (obj is HideProgressEvent) hideProgress()
    }

    private fun logError(error: Throwable) {
        // Only the message is carried over into a new Exception, so the logged exception has this
        // method's stack, not the original one.
        ErrorLogger.logException(Exception(error.message))
    }
    //endregion

    //region File Handling
    fun onMobileBackPressed() {
        // The page decides how back is handled; the script result is discarded because no callback
        // is passed.
        binding?.webView?.evaluateJavascript("javascript:onMobileBackPressed()", null)
    }

    private fun handleFileDownloadProgress(json: JsonObject?) {
        json ?: return
        println(json)
        loadOnWebView("javascript:onFileDownloadProgress('$json')")
    }

    /**
     * Wraps the array under one key: a two-item list becomes
     * {"offlineDownloadedItemList":[item1,item2]} before it is sent to the page.
     */
    private fun handleOfflineDownloadList(list: JsonArray?) {
        list ?: return
        val json = JsonObject().apply {
            add("offlineDownloadedItemList", list)
        }
        loadOnWebView("javascript:onOfflineDownloadListUpdate('$json')")
    }

    private fun handleAccessTokenRefresh(token: String?) {
        token ?: return
        // The emitted value is only a trigger; the page receives whatever
        // viewModel.getAccessToken() returns at this moment.
        loadOnWebView("javascript:onRefreshAccessToken('" + viewModel?.getAccessToken() + "')")
    }

    /**
     * Hides the progress bar and detaches itself, so the callback set in handleContentDownload
     * fires at most once per request.
     */
    private fun handleOfflineManagerCallback() {
        hideProgress()
        offlineManager?.setCallback(null)
    }
    //endregion

    //region ChromeClient
    override fun openFileChooser(params: WebChromeClient.FileChooserParams?) {
        // Builds the intent from the page's file input parameters and allows multiple selection
        // only when the input asked for MODE_OPEN_MULTIPLE; the result returns through
        // fileChooserLauncher to handleFileChooserResult.
        val intent = params?.createIntent()
        intent?.putExtra(
            Intent.EXTRA_ALLOW_MULTIPLE,
            params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
        )
        fileChooserLauncher?.launch(Intent.createChooser(intent, getString(R.string.select_file)))
    }

    /**
     * File chooser handler for Android 5.0+
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun handleFileChooserActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // 101 is the request code of the file chooser
        if (chromeClient == null || requestCode != 101 || chromeClient?.filePathCallback == null)
            return
        // Stays null unless the pick succeeded; a null value tells the page the choice was
        // cancelled.
        var results: Array<Uri>? = null
        // check if the response is positive or not
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val dataString = data.dataString
                val clipData = data.clipData
                // A multi-select result arrives as clip data and takes precedence over the single
                // data URI; choosing three files gives itemCount 3 and a three-element array.
                if (clipData != null) {
                    results = Array(clipData.itemCount) {
                        clipData.getItemAt(it).uri
                    }
                } else if (dataString != null)
                    results = arrayOf(Uri.parse(dataString))
            }
        }
        chromeClient?.filePathCallback?.onReceiveValue(results)
        // Cleared after answering; WebView opens no new file chooser while a callback is still
        // unanswered.
        chromeClient?.filePathCallback = null
    }
    //endregion

    //region File Downloads
    override fun startFileDownload(contentBaseModel: ContentBaseModel) {
        // An empty or missing URL returns without any notification, so the page gets no progress
        // event for it.
        if (contentBaseModel.url.isNullOrEmpty()) return
        val id = contentBaseModel.id
        val url = contentBaseModel.url
        // A second request while a worker download runs is answered with
        // DOWNLOAD_ALREADY_IN_PROGRESS and progress -1, and no work is queued.
        if (isDownloading) {
            notifyDownloadProgress(id, url, DownloadState.DOWNLOAD_ALREADY_IN_PROGRESS.state, -1)
            return
        }
        notifyDownloadProgress(id, url, DownloadState.DOWNLOAD_START.state, 0)
        isDownloading = true
        // enqueue hands back the WorkManager and the request so this method can follow that
        // request's state.
        val (workManager, workRequest) = FileDownloadWorker.enqueue(
            requireContext(), contentBaseModel.url, contentBaseModel.name
        )
        lifecycleScope.launch {
            // Observation is tied to the view lifecycle, so state changes after the view is
            // destroyed are not delivered here.
            workManager.getWorkInfoByIdLiveData(workRequest.id).observe(viewLifecycleOwner) {
                handleZipStatus(id, url, it)
            }
        }
    }

    /**
     * Maps worker states to page events: RUNNING sends DOWNLOAD_IN_PROGRESS with 0, SUCCEEDED
     * sends DOWNLOAD_SUCCESS with 100, and FAILED or CANCELLED (the other finished states) send
     * DOWNLOAD_FAILED with -1. ENQUEUED and BLOCKED send nothing.
     */
    private fun handleZipStatus(id: Int, url: String?, workInfo: WorkInfo?) {
        workInfo ?: return
        if (workInfo.state == WorkInfo.State.RUNNING) {
            notifyDownloadProgress(id, url, DownloadState.DOWNLOAD_IN_PROGRESS.state, 0)
        } else if (workInfo.state.isFinished) {
            isDownloading = false
            if (workInfo.state == WorkInfo.State.SUCCEEDED) {
                notifyDownloadProgress(id, url, DownloadState.DOWNLOAD_SUCCESS.state, 100)
            } else {
                notifyDownloadProgress(id, url, DownloadState.DOWNLOAD_FAILED.state, -1)
            }
        }
    }

    /**
     * The payload comes from the view model; with no view model the page receives the text null.
     */
    override fun notifyDownloadProgress(id: Int, url: String?, status: Int, progress: Int) {
        val progressData = viewModel?.getProgressData(id, url, status, progress)
        loadOnWebView("javascript:onFileDownloadProgress('$progressData')")
    }

    /**
     * A file already on the device is reported as FILE_ALREADY_DOWNLOADED and opened at once
     * without downloading; otherwise the page gets DOWNLOAD_START, a toast is shown, and the
     * listener relays progress, failure and completion.
     */
    override fun downloadAttachment(
        contentBaseModel: ContentBaseModel,
        attachment: Attachment,
        openOnFailure: Boolean
    ) {
        if (FileDownloadHelper.isFileDownloaded(requireContext(), attachment)) {
            notifyDownloadProgress(
                attachment.id,
                attachment.url,
                DownloadState.FILE_ALREADY_DOWNLOADED.state,
                -1
            )
            FileUtils.openFile(requireContext(), FileDownloadHelper.getDownloadedFile(requireContext(), attachment))
        } else {
            notifyDownloadProgress(attachment.id, attachment.url, DownloadState.DOWNLOAD_START.state, 0)
            Toast.makeText(
                requireContext(),
                getString(R.string.downloading_file) + " " + contentBaseModel.name + "!",
                Toast.LENGTH_SHORT
            ).show()

            FileDownloadHelper.download(requireContext(), attachment,
                contentBaseModel.isAllowOutSideAppPdfDownload,
                object : DownloadListener {
                    override fun onProgress(requestId: Int, fileUrl: String, downloaded: Long, fileSize: Long, progress: Int) {
                        notifyDownloadProgress(attachment.id, attachment.url, DownloadState.DOWNLOAD_IN_PROGRESS.state, progress)
                    }

                    override fun onFailure(requestId: Int, fileUrl: String, error: String?) {
                        notifyDownloadProgress(attachment.id, attachment.url, DownloadState.DOWNLOAD_FAILED.state, -1)

                        // The listener can fire after the fragment is gone, so the fallback runs
                        // only while not destroyed; it then opens PdfViewerActivity on the remote
                        // URL.
                        if (openOnFailure && !destroyed) {
                            Toast.makeText(requireContext(), getString(R.string.download_failed), Toast.LENGTH_SHORT).show()
                            val intent = Intent(context, PdfViewerActivity::class.java)
                            intent.putExtra("PARAM_DOC_URL", attachment.url)
                            requireActivity().startActivity(intent)
                        }
                    }

                    // Acts only when a non-empty path comes back. With openOnFailure the content
                    // is marked status 3 with its encryption flag and saved through the view model
                    // before the destroyed check, so the record is kept even when opening and
                    // markDownloaded are skipped.
                    override fun onComplete(requestId: Int, fileUrl: String, filePath: String?, isEncrypted: Int?) {
                        notifyDownloadProgress(attachment.id, attachment.url, DownloadState.DOWNLOAD_SUCCESS.state, 100)

                        if (ViewUtils.isNotEmpty(filePath)) {
                            if(openOnFailure) {
                                contentBaseModel.status = 3
                                contentBaseModel.pdfEncrypted = isEncrypted
                                viewModel?.onDownloadComplete(contentBaseModel, filePath)
                                if (destroyed) return

                                // Files allowed outside the app open through FileUtils; otherwise
                                // they open in PdfViewerActivity, which receives the path and the
                                // encryption flag.
                                if (ViewUtils.isTrue(contentBaseModel.isAllowOutSideAppPdfDownload)) {
                                    FileUtils.openFile(requireContext(), File(filePath))
                                } else {
                                    startActivity(Intent(requireActivity(), PdfViewerActivity::class.java)
                                        .putExtra("PARAM_DOC_FILE", filePath)
                                        .putExtra("PARAM_IS_ENCRYPTED", isEncrypted)
                                    )
                                }
                                viewModel?.markDownloaded(
                                    contentBaseModel.courseId,
                                    contentBaseModel.id,
                                    contentBaseModel.type
                                )
                            } else {
                                FileUtils.openFile(requireContext(), File(filePath))
                            }
                        }
                    }
                }
            )
        }
    }

    /**
     * Shows progress and arranges for the offline manager callback to hide it, then chooses a
     * branch from two inputs: whether the offline manager already tracks this URL and the stored
     * status from the view model. Example: a stored status of 3 with nothing in progress matches
     * no download branch and only hides the progress bar.
     */
    override fun handleContentDownload(contentBaseModel: ContentBaseModel, isEncrypted: Boolean) {
        showProgress()
        offlineManager?.setCallback { handleOfflineManagerCallback() }

        // The renderers factory and the secured-download and download-mode settings are set on the
        // application before any startDownload call; a null securedDownloads becomes -1.
        val renderFactory = (baseApplication as ValmeraApplication).buildRenderersFactory(true)
        (baseApplication as ValmeraApplication).setSecuredDownloads(contentBaseModel.securedDownloads ?: -1)
        (baseApplication as ValmeraApplication).setDownloadMode(2)
        val uniqueId = contentBaseModel.id
        // A null offline manager counts as not in progress, and a null view model makes isPending
        // false.
        val isInProgress = offlineManager?.isDownloadInProgress(Uri.parse(contentBaseModel.url)) == true
        val isPending = viewModel?.getDownloadStatus(uniqueId.toString()) == -1

        // Encrypted content always starts a download, whatever the progress state or stored
        // status, and is marked pending but not enqueued in the view model.
        if (isEncrypted) {
            hideProgress()
            viewModel?.markPending(uniqueId.toString())
            offlineManager?.startDownload(
                manager = childFragmentManager, name = contentBaseModel.name, uri = Uri.parse(contentBaseModel.url),
                extension = ".m3u8", renderersFactory = renderFactory, isEncrypted = isEncrypted,
                host = contentBaseModel.host, contentId = uniqueId.toString(), courseId = contentBaseModel.courseId,
                itemType = contentBaseModel.type
            )
        } else if (isInProgress.not() && isPending) {
            //case new download
            viewModel?.markPending(uniqueId.toString())
            viewModel?.enqueueDownload(contentBaseModel)
            offlineManager?.startDownload(
                manager = childFragmentManager, name = contentBaseModel.name, uri = Uri.parse(contentBaseModel.url),
                extension = ".m3u8", renderersFactory = renderFactory, isEncrypted = false,
                host = contentBaseModel.host, contentId = uniqueId.toString(), courseId = contentBaseModel.courseId,
                itemType = contentBaseModel.type
            )
        } else if (isInProgress && isPending) {
            //case resume download
            contentBaseModel.status = 3
            // For this branch only the view model record is enqueued, with status 3; no new
            // offline download is started.
            viewModel?.enqueueDownload(contentBaseModel)
        } else if (isInProgress && viewModel?.getDownloadStatus(uniqueId.toString()) == 3) {
            viewModel?.markPending(uniqueId.toString())
            viewModel?.enqueueDownload(contentBaseModel)
            offlineManager?.startDownload(
                manager = childFragmentManager, name = contentBaseModel.name, uri = Uri.parse(contentBaseModel.url),
                extension = ".m3u8", renderersFactory = renderFactory, isEncrypted = false,
                host = contentBaseModel.host, contentId = uniqueId.toString(), courseId = contentBaseModel.courseId,
                itemType = contentBaseModel.type
            )
        } else if (viewModel?.getDownloadStatus(uniqueId.toString()) == 0) {
            viewModel?.enqueueDownload(contentBaseModel)
            offlineManager?.startDownload(
                manager = childFragmentManager, name = contentBaseModel.name, uri = Uri.parse(contentBaseModel.url),
                extension = ".m3u8", renderersFactory = renderFactory, isEncrypted = false,
                host = contentBaseModel.host, contentId = uniqueId.toString(), courseId = contentBaseModel.courseId,
                itemType = contentBaseModel.type
            )
        } else {
            hideProgress()
        }
    }
    //endregion

    //region Permissions
    override fun handlePermissionRequest(request: PermissionRequest?) {
        // With both permissions already held, camera and microphone are granted at once; otherwise
        // request code 1021 is sent and onPermissionUseCase answers the request later.
        if (hasPermission(Manifest.permission.RECORD_AUDIO) && hasPermission(Manifest.permission.CAMERA)) {
            request?.grant(
                arrayOf(
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE
                )
            )
        } else {
            val permissionsList = PermissionHelper.getPermissionEnums(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA
            )
            requestPermissionUseCase(
                PermissionUseCase.Request(
                    1021,
                    permissionsList
                )
            )
        }
        // Stored in both branches, even after an immediate grant.
        pendingPermissionRequest = request
    }

    /**
     * Microphone-only variant of handlePermissionRequest, using request code 1022.
     */
    override fun handleAudioPermissionRequest(request: PermissionRequest?) {
        if (hasPermission(Manifest.permission.RECORD_AUDIO)) {
            request?.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        } else {
            val permissionsList = PermissionHelper.getPermissionEnums(Manifest.permission.RECORD_AUDIO)
            requestPermissionUseCase(
                PermissionUseCase.Request(
                    1022,
                    permissionsList
                )
            )
        }
        pendingPermissionRequest = request
    }

    /**
     * Camera-only variant of handlePermissionRequest, using request code 1023.
     */
    override fun handleCameraPermissionRequest(request: PermissionRequest?) {
        if (hasPermission(Manifest.permission.CAMERA)) {
            request?.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        } else {
            val permissionsList = PermissionHelper.getPermissionEnums(Manifest.permission.CAMERA)
            requestPermissionUseCase(
                PermissionUseCase.Request(
                    1023,
                    permissionsList
                )
            )
        }
        pendingPermissionRequest = request
    }

    /**
     * Answers the stored WebView request once the system dialog returns. For 1021, a full grant
     * passes the resources the page asked for, while partial consent narrows the grant: camera
     * alone grants only RESOURCE_VIDEO_CAPTURE, and neither permission denies the request. Code
     * 1024 reports the storage outcome to the page instead.
     */
    override fun onPermissionUseCase(useCase: PermissionUseCase) {
        super.onPermissionUseCase(useCase)
        if (useCase is PermissionUseCase.Request) {
            when (useCase.requestCode()) {
                1021 -> {
                    pendingPermissionRequest?.let { request ->
                        if (hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.RECORD_AUDIO)) {
                            request.grant(request.resources)
                        } else if (hasPermission(Manifest.permission.CAMERA)) {
                            val permissions = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                            request.grant(permissions)
                        } else if (hasPermission(Manifest.permission.RECORD_AUDIO)) {
                            val permissions = arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                            request.grant(permissions)
                        } else {
                            request.deny()
                        }
                    }
                }

                1022 -> {
                    pendingPermissionRequest?.let { request ->
                        if (hasPermission(Manifest.permission.RECORD_AUDIO)) {
                            request.grant(request.resources)
                        } else {
                            request.deny()
                        }
                    }
                }

                1023 -> {
                    pendingPermissionRequest?.let { request ->
                        if (hasPermission(Manifest.permission.CAMERA)) {
                            request.grant(request.resources)
                        } else {
                            request.deny()
                        }
                    }
                }

                1024 -> {
                    val json = JsonObject().apply {
                        addProperty("type", "STORAGE")
                        // Uses the outcome reported by the use case rather than checking the
                        // permission again.
                        addProperty("hasPermission", useCase.isGranted())
                    }
                    loadOnWebView("javascript:onRequestPermissionUpdate('$json')")
                }
            }
        }
    }

    /**
     * A plain check (isRequest false) reports through onPermissionUpdate. A request that is
     * already granted answers at once through onRequestPermissionUpdate; otherwise code 1024 is
     * requested and the answer arrives later, through the same page function, from
     * onPermissionUseCase.
     */
    override fun onStoragePermissionCheck(isRequest: Boolean) {
        val hasPermission = hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val json = JsonObject().apply {
            addProperty("type", "STORAGE")
            addProperty("hasPermission", hasPermission)
        }

        if (isRequest) {
            if (hasPermission) {
                loadOnWebView("javascript:onRequestPermissionUpdate('$json')")
            } else {
                val permissionsList = PermissionHelper.getPermissionEnums(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                requestPermissionUseCase(
                    PermissionUseCase.Request(
                        1024,
                        permissionsList
                    )
                )
            }
        } else {
            loadOnWebView("javascript:onPermissionUpdate('$json')")
        }
    }
    //endregion

    //region WebView Callbacks
    override fun setProgressVisible(isVisible: Boolean) {
        if (isVisible) {
            binding?.progressBar?.let { ViewUtils.show(it) }
        } else {
            binding?.progressBar?.let { ViewUtils.hide(it) }
        }
    }

    /**
     * Hides the WebView and shows the retry layout, which onRetryClick later reverses.
     */
    override fun showErrorLayout() {
        // Decided when the page fails, once the downloads on the device are known.
        binding?.errorLayout?.btnOfflineDownload?.visibility = ViewUtils.toVisibility(viewModel?.isOfflineEnabled())
        binding?.errorLayout?.root?.visibility = View.VISIBLE
        binding?.webView?.visibility = View.GONE
    }

    /**
     * The window attributes are changed on a copy and assigned back so the window applies them.
     * Entering full screen adds FULLSCREEN and KEEP_SCREEN_ON, forces landscape and hides the
     * system bars with immersive sticky. Leaving clears only those two flag bits, restores the
     * system UI and hands orientation back to the user.
     */
    override fun setFullScreen(isFullScreen: Boolean) {
        val attrs = activity?.window?.attributes
        attrs ?: return
        if (isFullScreen) {
            attrs.flags = attrs.flags or (WindowManager.LayoutParams.FLAG_FULLSCREEN) or (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            activity?.window?.attributes = attrs
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

            activity?.window?.decorView?.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        } else {
            attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv() and (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.inv())

            activity?.window?.attributes = attrs
            activity?.window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_VISIBLE

            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }
    }
    //endregion

    //region Deeplinks
    override fun close() {
        // Ends the host activity with RESULT_OK and no data.
        activity?.setResult(Activity.RESULT_OK)
        activity?.finish()
    }

    override fun finishWithResult(resultData: Bundle) {
        // The page-supplied bundle is attached under the "data" extra of the result intent.
        activity?.setResult(Activity.RESULT_OK, Intent().putExtra("data", resultData))
        activity?.finish()
    }

    /**
     * Reads the state that updateSelectedState stored through the data manager; a missing value is
     * sent as a JSON null.
     */
    override fun sendDefaultState() {
        val json = JsonObject().apply {
            val defaultState = viewModel?.getDataManager()?.stateSelected
            addProperty("stateSelected", defaultState)
        }
        loadOnWebView("javascript:fetchDefaultState('$json')")
    }

    override fun openTestStats(contentBaseModel: ContentBaseModel) {
        startActivity(StoreTestStatsActivity.createIntent(requireContext(), contentBaseModel))
    }

    override fun updateSelectedState(state: String) {
        viewModel?.getDataManager()?.setStateSelected(state)
    }

    override fun onCourseSelected(courseId: String) {
        viewModel?.selectCourse(courseId)
    }

    /**
     * International organizations accept full intent URIs restricted to browsable targets, and a
     * URI that fails to parse is dropped silently; others get a plain ACTION_VIEW. In both cases
     * nothing starts unless some activity resolves the intent.
     */
    override fun openExternalUrl(externalUrl: String) {
        val applyState = viewModel?.getOrganizationDetails()?.isInternational
        val intent: Intent = if (ViewUtils.isTrue(applyState)) {
            // A page may name only what a browser link could open, never one of this app's own components.
            runCatching { Intent.parseUri(externalUrl, Intent.URI_INTENT_SCHEME) }.getOrNull()
                ?.apply { addCategory(Intent.CATEGORY_BROWSABLE); component = null; selector = null } ?: return
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl))
        }
        if (intent.resolveActivity(requireActivity().packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * Launches the player in mode 1 with the content's sampling settings and the organization
     * watermark; its close result reaches the page as onPlayerClose.
     */
    override fun openPlayer(it: ContentBaseModel) {
        val playerIntent = OnlineExoPlayerActivity.createIntent(
            context = requireContext(),
            contentModel = it,
            mode = 1,
            isSamplingEnabled = ViewUtils.isTrue(it.isSamplingEnabled),
            samplingDurationInSecs = it.samplingDuration,
            watermarkImage = viewModel?.getOrganizationDetails()?.isWatermarkImg
        )

        playerCloseLauncher?.launch(playerIntent)
    }

    /**
     * Native tests open InstructionsActivity with the test ID and CMS token. Other tests open
     * CMSWebviewActivity, using the solution URL only when the test is of type TESTBOOK, its
     * remaining-attempts value equals TriState.NO and a solution URL exists; otherwise the test
     * URL is used. Either return triggers onTestAttempted.
     */
    override fun openTestScreen(it: ContentBaseModel, onlineTest: Boolean) {
        testAttemptLauncher?.launch(
            when {
                it.isTestNative == TriState.YES.value -> Intent(context, InstructionsActivity::class.java)
                    .putExtra("PARAM_TEST_ID", it.testId)
                    .putExtra("PARAM_CMS_ACT", it.cmsAccessToken)

                else -> {
                    val url = if (it.typeOfTest == TestType.TESTBOOK.value
                            && it.numberOfAttemptsRemaining == TriState.NO.value
                            && ViewUtils.isNotEmpty(it.solutionUrl)
                        ) it.solutionUrl else it.testUrl
                    Intent(context, CMSWebviewActivity::class.java).putExtra(
                        "PARAM_CMS_URL",
                        url
                    )
                }
            }
        )
    }

    override fun openDeeplink(deeplinkModel: DeeplinkModel) {
        DeeplinkNavigator.navigate(requireActivity(), deeplinkModel)
    }

    /**
     * Screen UTIL_PAYMENTS_V2 reports back through onPaymentUpdated; every other screen goes
     * through paymentDeeplinkLauncher and reaches the page as onMobileUpdate.
     */
    override fun onPaymentDeeplink(deeplinkModel: DeeplinkModel) {
        val intent = DeeplinkNavigator.buildIntent(requireContext(), deeplinkModel)
        val launcher = when (deeplinkModel.screen) {
            "UTIL_PAYMENTS_V2" -> paymentUpdateLauncher
            else -> paymentDeeplinkLauncher
        }
        launcher?.launch(intent)
    }

    /**
     * The launched screen's result is handled by handleWebviewCallback, which sends nothing unless
     * it ends with RESULT_OK.
     */
    override fun openDeeplinkForResult(deeplinkModel: DeeplinkModel) {
        val intent = DeeplinkNavigator.buildIntent(requireContext(), deeplinkModel)
        webviewCallbackLauncher?.launch(intent)
    }

    override fun launchCourseDeeplink(deeplinkModel: DeeplinkModel) {
        // The click source is set before the intent is built so the built intent carries it; the
        // return always triggers onLiveClassEnd.
        deeplinkModel.clickSource = ProductScope.COURSE.value.toString()
        val intent = DeeplinkNavigator.buildIntent(requireContext(), deeplinkModel)
        liveClassLauncher?.launch(intent)
    }

    override fun openDeeplinkHandler(deeplinkModel: DeeplinkModel) {
        val intent = DeeplinkNavigator.buildIntent(requireContext(), deeplinkModel)
        // A null intent from the navigator is skipped, so nothing is launched.
        intent?.let { deeplinkLauncher?.launch(it) }
    }

    override fun trackEvent(eventModel: EventModel) {
        Analytics.trackEvent(eventModel.event, eventModel.properties, requireContext())
    }
    //endregion

    //region Misc
    override fun onRefresh() {
        viewModel?.setRefreshing(true)
    }

    override fun refreshData() {
        viewModel?.fetchLatestData()
    }

    /**
     * Asks the WebView's own history; with no binding this is false.
     */
    fun canGoBack() = ViewUtils.isTrue(binding?.webView?.canGoBack())

    /**
     * Asks the chrome client instead of the WebView history, so it can differ from canGoBack.
     */
    fun canGoBackInWebView() = chromeClient?.canGoBack() == true

    fun loadOnWebView(function: String) {
        // Bridge callbacks and download listeners may call this off the main thread, so the script
        // load is posted to the main thread; the coroutine belongs to the fragment's lifecycle
        // scope.
        lifecycleScope.launch(Dispatchers.Main) {
            binding?.webView?.loadUrl(function)
        }
    }
    //endregion

    //region ViewModel
    fun initViewModel() {
        // Injection must run first so viewModelFactory is available; the view model is scoped to
        // the host activity, so any other owner using that activity and class gets the same
        // instance.
        activityComponent.inject(this)
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory)[LiveSessionViewModel::class.java]
    }
    //endregion
}
