/*
 * Shows the offline downloads for one course, or for all courses when no course name is passed, as
 * a searchable and sortable list, and lets the user open, play or remove each item. The presenter
 * is injected and attached in initFromIntent, and onCreate then calls presenter.loadContents,
 * whose results come back through onContentsFetched. That method refills the id map, hands it to
 * ContentAdapter and then checks on an IO coroutine which videos can be played and need a sync.
 * Adapter callbacks route taps to PDF viewing, file opening, playback or removal, and each removal
 * goes back through the presenter. Socket events from the application event bus and debounced
 * search text both reach the adapter on the main thread.
 */
package co.valmera.app.ui.common.offline.download

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.events.BaseSocketEvent
import co.valmera.app.data.model.chatV2.events.DownloadSocketEvent
import co.valmera.app.data.model.chatV2.events.DownloadUpdateSocketEvent
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.offline.manager.OfflineManager
import co.valmera.app.ui.common.offline.player.ExoPlayerActivity
import co.valmera.app.ui.common.offline.player.OfflinePlayerUtils
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.FileUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import co.valmera.app.databinding.ActivityOfflineDownloadFilesBinding
import co.valmera.app.databinding.BottomSheetSortBinding
import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialogListener
import co.valmera.app.utils.ViewUtils
import co.valmera.app.data.model.offline.OfflineContent
import co.valmera.app.data.model.offline.OfflineFolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Acts as the MVP view that the presenter drives through onContentsFetched, showLoading,
 * hideLoading and retryFetch. It also implements OfflineManager.Listener, although none of that
 * interface's callbacks appear in this class.
 */
class OfflineDownloadFilesActivity : BaseActivity(), OfflineDownloadFilesMvpView,
    OfflineManager.Listener {

    private lateinit var binding: ActivityOfflineDownloadFilesBinding

    @Inject
    lateinit var presenter: OfflineDownloadFilesMvpPresenter<OfflineDownloadFilesMvpView>

    /**
     * Both managers are fetched from ValmeraApplication in onCreate and stay null before then, so
     * every use goes through a safe call.
     */
    private var offlineManager: OfflineManager? = null
    private var downloadManager: DownloadManager? = null

    /**
     * Taken from the PARAM_COURSE_NAME extra and passed to every load and delete call. It stays
     * null when the extra is absent.
     */
    private var courseName: String? = null
    /**
     * Holds the event-bus subscription so that onDestroy can dispose it together with the search
     * subscription.
     */
    private var disposables: CompositeDisposable? = null

    private var searchSubject: PublishSubject<String>? = null
    private var searchDisposable: Disposable? = null
    private var adapter: ContentAdapter? = null
    /**
     * Rebuilt on each fetch and keyed by content id. If two items share an id, only the later one
     * is kept.
     */
    private var contentsById: HashMap<String, OfflineContent> = hashMapOf()
    /**
     * Maps content id to path for the videos that need a sync. It is filled on an IO thread and
     * read on the main thread after withContext.
     */
    private var documentPaths: HashMap<String, String> = hashMapOf()
    /**
     * Holds the checked radio button's view id, not the sort type number that is passed to the
     * adapter.
     */
    private var sortOption: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOfflineDownloadFilesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // initFromIntent injects the presenter, so it has to run before anything that touches
        // presenter, such as the adapter callbacks and loadContents below.
        setupToolbar()
        initFromIntent()
        setupSearch()

        offlineManager = (application as ValmeraApplication).getOfflineManager()
        downloadManager = (application as ValmeraApplication).downloadManager
        disposables = CompositeDisposable()

        adapter = ContentAdapter(
            arrayListOf(),
            arrayListOf(),
            object : ContentAdapter.Listener {

                override fun onItemClicked(content: OfflineContent) {
                    // When the stored file is gone, the record is deleted through the presenter
                    // and an error message is shown instead of opening anything.
                    if (File(content.getFilePath()).exists()) {
                        if (ViewUtils.isPdf(content.getMimeType())) {
                            // PDFs open in the in-app viewer with title, description, path and the
                            // encryption flag converted to an Int. Every other file type goes to
                            // FileUtils.openFile.
                            startActivity(
                                Intent(
                                    this@OfflineDownloadFilesActivity,
                                    PdfViewerActivity::class.java
                                )
                                    .putExtra(
                                        "PARAM_DOC_NAME",
                                        content.getTitle()
                                    )
                                    .putExtra(
                                        "PARAM_DOC_DESCRIPTION",
                                        content.getDescription()
                                    )
                                    .putExtra(
                                        "PARAM_DOC_FILE",
                                        content.getFilePath()
                                    )
                                    .putExtra("PARAM_IS_ENCRYPTED", content.getIsEncrypted().toInt())

                            )
                        } else {
                            FileUtils.openFile(this@OfflineDownloadFilesActivity, File(content.getFilePath()))
                        }
                    } else {
                        presenter.deleteContent(content.getId(), courseName)
                        showMessage(getString(R.string.file_missing_error))
                    }
                }

                override fun onActionClicked(content: OfflineContent) {
                    val status: Int? = content.getStatus()
                    // Statuses 0, -1 and 2 need no action; 3 and 4 offer removal
                    when (status) {
                        0,
                        -1,
                        2 -> Unit
                        4,
                        3 -> showRemoveConfirm(content)
                        else -> {
                            // Any other status, including null, starts streaming playback through
                            // OfflineManager with an ".m3u8" extension. Host, course id and type
                            // are stored as strings and converted with toInt, which throws on
                            // non-numeric text.
                            val factory =
                                (application as ValmeraApplication).buildRenderersFactory(true)
                            offlineManager?.playVideo(
                                this@OfflineDownloadFilesActivity.supportFragmentManager,
                                content.getTitle(),
                                Uri.parse(content.getPath()),
                                ".m3u8",
                                factory,
                                false,
                                content.getHost().toInt(),
                                content.getId(),
                                content.getCourseId().toInt(),
                                content.getType().toInt()
                            )
                        }
                    }
                }

                override fun onCountChanged(count: Int) {
                    // A count of zero or less shows the no-data layout and hides the list. For
                    // example, filtering down to 0 items shows the empty state.
                    binding.layoutNoData.root.visibility = ViewUtils.toVisibility(count <= 0)
                    binding.swipeRefreshLayout.visibility = ViewUtils.toVisibility(count > 0)
                }

                override fun onVideoPlay(content: OfflineContent) {
                    presenter.recordPlay(content)
                    // The player is started with request code 112. onActivityResult does not check
                    // the request code, so any RESULT_OK reloads the list.
                    startActivityForResult(
                        ExoPlayerActivity.newIntent(
                            this@OfflineDownloadFilesActivity, content,
                            null, presenter.organizationDetails?.getIsWatermarkImg()
                        ), 112
                    )
                }

                override fun onVideoMissing(content: OfflineContent) {
                    println("NA VIDEO")
                    showVideoMissingDialog()
                }
            }
        )

        binding.rvOfflineDownloads.layoutManager = LinearLayoutManager(this)
        binding.rvOfflineDownloads.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        binding.rvOfflineDownloads.adapter = adapter

        // Only BaseSocketEvent instances pass the type filter, and they are delivered on the main
        // thread so that handleSocketEvent can touch the adapter directly.
        disposables?.add(
            (applicationContext as ValmeraApplication).getEventBus().toObservable().ofType(BaseSocketEvent::class.java)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { handleSocketEvent(it) },
                    { logSocketError(it) }
                )
        )

        presenter.loadContents(courseName)
        binding.swipeRefreshLayout.setOnRefreshListener(this::onSwipeRefresh)
        binding.tvSort.setOnClickListener(this::onSortButtonClicked)
    }

    /**
     * Injection and attachView must happen before any presenter call, because presenter is
     * lateinit and would throw if it were accessed earlier.
     */
    fun initFromIntent() {
        activityComponent.inject(this)
        presenter.attachView(this)
        if (intent.hasExtra("PARAM_COURSE_NAME")) {
            courseName = intent.getStringExtra("PARAM_COURSE_NAME")
        }
    }

    fun setupSearch() {
        binding.layoutSearch.etSearch.hint = getString(R.string.search_content)
        binding.layoutSearch.searchBar.visibility = View.VISIBLE
        binding.layoutSearch.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Each keystroke pushes the trimmed text into the subject. The debounce below lets
            // through only the value that stays unchanged for 750 ms, so typing "abc" quickly
            // leads to a single filter call with "abc".
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                searchSubject?.onNext(text.toString().trim())
            }

            override fun afterTextChanged(editable: Editable?) {}
        })
        // The subject is created after the watcher is attached, and the safe call in onTextChanged
        // drops any text that arrives before this point.
        searchSubject = PublishSubject.create()
        searchDisposable = searchSubject?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                {
                    filterAdapter(it)
                },
                {
                    logError(it)
                }
            )
    }

    fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = getString(R.string.offline_downloads)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.tvSort.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_sort_white,
            0,
            0,
            0
        )
    }

    private fun logError(e: Throwable) {
        e.printStackTrace()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            fetchContents()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables?.dispose()
        searchDisposable?.dispose()
        // RESULT_OK is set on every exit so that the caller can refresh whatever started this
        // screen.
        setResult(Activity.RESULT_OK)
    }

    override fun showLoading() {
        binding.swipeRefreshLayout?.isRefreshing = true
    }

    override fun hideLoading() {
        binding.swipeRefreshLayout?.isRefreshing = false
    }

    override fun onContentsFetched(list: ArrayList<OfflineContent>) {
        // Both maps are cleared first so that items removed since the last fetch, or syncs that
        // are no longer needed, do not carry over.
        contentsById.clear()
        documentPaths.clear()
        list.forEach {
            contentsById[it.getId()] = it
        }
        // An empty result closes the screen, but finish() does not return, so the rest of this
        // method still runs.
        if (contentsById.isEmpty()) {
            finish()
        }

        if (intent.hasExtra("PARAM_COURSE_NAME")) {
            supportActionBar?.title = courseName
        } else {
            supportActionBar?.title = getString(
                R.string.my_downloads_with_size,
                0
            )
        }
        adapter?.setItems(contentsById)
        // The count shows the number of unique ids, which can be lower than list.size when ids
        // repeat.
        binding.tvCount.text = "(" + contentsById.size + ")"

        binding.layoutSearch.searchBar.visibility = ViewUtils.toVisibility(list.size > 0)
        binding.layoutNoData.root.visibility = ViewUtils.toVisibility(list.size <= 0)
        binding.swipeRefreshLayout.visibility = ViewUtils.toVisibility(list.size > 0)
        binding.layoutSearch.searchOptions.visibility = ViewUtils.toVisibility(list.size > 0)
        // Playability checks run on an IO coroutine. Only items with status 3, a non-document type
        // and a non-empty data id are checked, and a null asset id is passed as an empty string.
        CoroutineScope(Dispatchers.IO).launch {
            for (it in list) {
                val status: Int? = it.getStatus()
                if (status == 3
                    && it.getType() != AppConstants.ContentType.DOCUMENT.value.toString()
                    && ViewUtils.isNotEmpty(it.getDataId())
                ) {
                    val lookupId = it.getDataId()
                    val assetId = it.getAssetId() ?: ""
                    val isPlayable = OfflinePlayerUtils.isPlayable(lookupId, assetId, presenter.getDataManager())
                    if (isPlayable) {
                        documentPaths[it.getId()] = it.getPath()
                    }
                }
            }
            // Adapter and Snackbar work has to happen on the main thread. When no item qualified,
            // nothing is shown.
            withContext(Dispatchers.Main) {
                if (documentPaths.isEmpty()) {
                    return@withContext
                }
                adapter?.setDocumentPaths(documentPaths)
                val snackBar = Snackbar.make(
                    binding.llOfflineDownloads,
                    getString(R.string.drm_video_sync_required),
                    Snackbar.LENGTH_INDEFINITE
                ).setAction(getString(R.string.sync_all)) {
                    if (isNetworkConnected()) {
                        // The Sync All action sends one presenter request per qualifying item and
                        // passes the total count with each, so three pending videos produce three
                        // calls that each carry 3.
                        documentPaths.forEach { (t, u) ->
                            presenter.syncDocument(t, u, documentPaths.size)
                        }
                    } else {
                        showMessage(getString(R.string.no_network_connectivity))
                    }
                }
                snackBar.show()


            }
        }
    }

    override fun onSearchedContentsFetched(list: ArrayList<OfflineContent>, query: String?) {

    }

    private fun onSwipeRefresh() {
        fetchContents()
        // The refresh spinner is cleared straight away. The presenter's showLoading and
        // hideLoading control any loading indicator from here on.
        binding.swipeRefreshLayout.isRefreshing = false
    }

    override fun fetchContents() {
        presenter.loadContents(courseName)
    }

    private fun handleSocketEvent(it: BaseSocketEvent) {
        if (it is DownloadSocketEvent) {
            // A DownloadSocketEvent with a null id is ignored. A DownloadUpdateSocketEvent
            // triggers a full reload, and any other event type does nothing.
            adapter?.updateDownloadStatus(it.getId() ?: return, it.getStatus())
        } else if (it is DownloadUpdateSocketEvent) {
            fetchContents()
        }
    }

    private fun logSocketError(it: Throwable) {
        Log.d("sdf", it.message.toString())
    }

    override fun onFolderListFetched(list: ArrayList<OfflineFolder>) {

    }

    override fun onDataCleared() {

    }

    override fun retryFetch() {
        presenter.loadContents(courseName)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun showRemoveConfirm(content: OfflineContent) {
        val dialog = CommonMessageDialog.newInstance(
            getString(R.string.cancel_caps),
            getString(R.string.yes_remove), getString(
                R.string.are_you_sure_wanna_remove_this_content_from_offline_downloads
            ), null
        )
        dialog.setListener(object : ConfirmDialogListener {
            override fun onConfirm() {
                // Documents are deleted straight from disk by file path, while other content is
                // removed from the media3 DownloadManager using its path as the download id. In
                // both cases the record is then deleted through the presenter.
                if (content.getType() == AppConstants.ContentType.DOCUMENT.value.toString()) {
                    File(content.getFilePath()).delete()
                } else {
                    downloadManager?.removeDownload(content.getPath())
                }
                presenter.deleteContent(content.getId(), courseName)
                dialog.dismiss()
            }

            override fun onCancel() {
                dialog.dismiss()
            }
        })
        dialog.show(supportFragmentManager, "DD")
    }

    private fun filterAdapter(query: String?) {
        // Both branches forward the query as it is, and an empty string makes the adapter's filter
        // clear the search.
        if (query == "") {
            adapter?.filter?.filter("")
        } else {
            adapter?.filter?.filter(query)
        }
    }

    private fun onSortButtonClicked(view: View) {
        showSortBottomSheet()
    }

    fun showSortBottomSheet() {
        val sortBottomSheet = BottomSheetDialog(this)
        val sortBinding = BottomSheetSortBinding.inflate(layoutInflater)
        // The adapter sorts when the sheet is dismissed, not when Done is pressed. Closing with
        // the close button or by tapping outside therefore still calls sortBy with the current
        // sortType, which defaults to 0.
        var sortType = 0
        sortBinding.btnDone.setOnClickListener {
            sortOption = sortBinding.radioGroup.checkedRadioButtonId
            // Radio buttons map to sort types as one to 1, two to 2 and three to 3. No selection
            // returns -1 and falls through to 0.
            sortType = when (sortOption) {
                R.id.radio_btn_one -> 1
                R.id.radio_btn_three -> 3
                R.id.radio_btn_two -> 2
                else -> {
                    0
                }
            }
            sortBottomSheet.dismiss()
        }
        sortBottomSheet.setOnDismissListener {
            adapter?.sortBy(sortType)
        }
        sortBinding.btnClose.setOnClickListener {
            sortBottomSheet.dismiss()
        }
        sortBottomSheet.setContentView(sortBinding.root)
        sortBottomSheet.show()
    }


    fun showVideoMissingDialog() {
        val dialog = ConfirmationDialog(
            context = this@OfflineDownloadFilesActivity,
            purpose = 1,
            iconResId = R.drawable.icon_warning_yellow,
            title = getString(R.string.video_file_missing_deleted),
            message = getString(R.string.video_file_missing_message),
            btnPrimaryText = getString(R.string.okay),
            listener = object : ConfirmationDialog.ConfirmDialogListener {
                override fun onConfirm(purpose: Int) {

                }

                override fun onCancel(purpose: Int) {
                }
            }, isIconMirrorImage = false, btnSecondaryText = ""
        )
        // Back presses and outside taps cannot close this warning. Both listener callbacks are
        // empty, so acknowledging it has no further effect.
        dialog.setCancelable(false)

        if (!dialog.isShowing) {
            dialog.show()
        }
    }

}
