/*
 * Lists the user's videos from MyVideosViewModel in a RecyclerView. It loads page one on start,
 * but only when logged in, loads further pages when the last row scrolls into view, and reloads
 * page one on swipe refresh. Results arrive through the view model's LiveData, which drives the
 * swipe spinner, the empty layout and the adapter. Row taps come back through the adapter
 * listener: share uses a local copy through FileProvider or downloads first, download checks
 * storage permission and runs VideoDownloader, and delete asks for confirmation before observing
 * the delete result.
 */
package co.valmera.app.ui.tutor.grow.videos

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.grow.videos.MyVideosTemplatesModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.databinding.ActivityMyVideosBinding
import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog as ConfirmDialog
import co.valmera.app.ui.common.utils.dialogs.VideoDownloader
import co.valmera.app.utils.FileUtils
import co.valmera.app.ui.tutor.grow.videos.VideosAdapter
import co.valmera.app.utils.PathBuilder
import co.valmera.app.ui.tutor.grow.videos.MyVideosViewModel
import co.valmera.app.utils.ViewUtils
import java.io.File

class MyVideosActivity : BaseActivity() {

    /**
     * Set in setupViewModel; the swipe listener checks isInitialized before using it.
     */
    private lateinit var viewModel: MyVideosViewModel
    private lateinit var binding: ActivityMyVideosBinding
    /**
     * Null until setupRecyclerView runs, and a null adapter makes every itemCount == 0 check
     * false.
     */
    private var adapter: VideosAdapter? = null
    /**
     * Holds the first downloadUrl of a retry chain, so every retry numbers from that same base and
     * not from an already numbered name.
     */
    private var baseDownloadUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMyVideosBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prepare()
    }

    private fun prepare() {
        setupToolbar()
        setupViewModel()
        // Observing before the adapter exists is harmless, because LiveData only delivers to an
        // owner that is at least started, which comes after onCreate.
        observeVideos()
        setupRecyclerView()

        // When logged out, no fetch is made.
        if(viewModel.isLoggedIn()) {
            viewModel.fetchMyVideos(true)
        }
    }

    private fun observeVideos() {
        viewModel.getMyVideosLiveData().observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> { showLoading() }

                ResourceStatus.SUCCESS -> {

                    val videos = (it.data as MyVideosTemplatesModel?)?.list?.myVideosList
                    // A non-empty page goes to the adapter with its toClear flag. An empty page
                    // shows the empty layout only if nothing is loaded yet or the result asks to
                    // clear, so an empty later page leaves the rows already shown in place.
                    if (!videos.isNullOrEmpty()) {
                            showEmptyState(false)
                            val toClear = (it.data as MyVideosTemplatesModel).toClear
                            adapter?.addVideos(videos, toClear)
                    } else if (adapter?.itemCount == 0 || (it.data as MyVideosTemplatesModel?)?.toClear == true) {
                        showEmptyState(true)
                    }
                    hideLoading()
                }
                ResourceStatus.ERROR -> {
                    // On error, rows already shown stay visible, and the empty layout appears only
                    // when the list has nothing.
                    if (adapter?.itemCount == 0)
                        showEmptyState(true)
                    hideLoading()
                }
                else -> {}
            }
        }
    }

    private fun showEmptyState(show: Boolean) {
        // The empty layout and the list are always toggled opposite to each other.
        binding.layoutEmpty.root.visibility = ViewUtils.toVisibility(show)
        binding.recyclerView.visibility = ViewUtils.toVisibility(show.not())
    }

    private fun setupViewModel() {
        getActivityComponent().inject(this)
        // inject must run first because it fills viewModelFactory.
        viewModel = ViewModelProvider(this, viewModelFactory)[MyVideosViewModel::class.java]
    }

    override fun onOptionsItemSelected(item: MenuItem) = if (item.itemId == android.R.id.home) {
        onBackPressed()
        true
    } else {
        super.onOptionsItemSelected(item)
    }

    private fun setupRecyclerView() {

        adapter = VideosAdapter()
        adapter?.setListener(object : VideosAdapter.AdapterListener{
            override fun onDownloadClicked(videoId: String?, videoTitle: String?, thumbnailUrl: String?) {
                // Passing null for the share flag means onDownloaded only shows a toast and shares
                // nothing. The videoId is used as the download URL.
                requestDownload(shareOnWhatsapp = null, downloadUrl = videoId, videoTitle = videoTitle, url = thumbnailUrl)
            }

            override fun onShareClicked(
                shareOnWhatsapp: Boolean,
                videoId: String?,
                videoTitle: String?,
                url: String?
            ) {
                // Arguments are positional: videoId lands in shareVideo's videoTitle parameter,
                // the title lands in url and the url lands in caption.
                shareVideo(shareOnWhatsapp, videoId, videoTitle, url)
            }

            override fun onDeleteClicked(videoId: String) {
                showDeleteConfirmation(videoId)
            }

            override fun getUserId(): Int? {
                return if (viewModel.isLoggedIn()) viewModel.getCurrentUser().id else null
            }
        })

        with(binding.recyclerView) {
            layoutManager = LinearLayoutManager(this@MyVideosActivity)
            adapter = this@MyVideosActivity.adapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // The cast relies on the LinearLayoutManager set above.
                    if (recyclerView.layoutManager != null) {
                        val layoutManager: LinearLayoutManager =
                            recyclerView.layoutManager as LinearLayoutManager

                        val position = layoutManager.findLastVisibleItemPosition()

                        val adapter = recyclerView.adapter
                        // Example: with 20 rows, last visible position 19 gives 19 + 1 == 20, so
                        // the next page is requested. This runs on every scroll event, so the
                        // isLoading check keeps repeated events from firing duplicate requests.
                        if (adapter != null && position + 1 == adapter.itemCount) {
                            if (!viewModel.isLoading()) {
                                if (viewModel.hasMoreItems())
                                    viewModel.fetchMyVideos(false)
                            }
                        }
                    }
                }
            })
        }

        binding.swipeRefreshLayout.setOnRefreshListener {
            // Reloads page one only while the layout reports it is refreshing and the view model
            // is set.
            if (!isNotRefreshing && this::viewModel.isInitialized)
                viewModel.fetchMyVideos(true)
        }
    }


    private fun shareVideo(shouldSendOnWhatsapp: Boolean, videoTitle: String?, url: String?, caption: String?) {

        if (videoTitle != null && url != null) {
            // A count of 0 means the plain name is used. Otherwise PathBuilder.appendCount adds
            // the count to the name, matching how retried downloads are named. getFileCount is
            // called twice here.
            val videoTitleToSearch: String = if (0 == viewModel.getFileCount(videoTitle)) {
                videoTitle
            } else {
                PathBuilder.appendCount(videoTitle, viewModel.getFileCount(videoTitle))
            }

            val file = FileUtils.getFile(this,videoTitleToSearch)
            // If a local copy exists it is shared directly; if not, it is downloaded first and
            // shared from onDownloaded.
            if (file != null && file.exists()) {
                // The authority string must match a provider the app declares, or getUriForFile
                // throws IllegalArgumentException.
                val apkURI = FileProvider.getUriForFile(
                    this,
                    resources.getString(R.string.valmera_provider_authority),
                    file
                )
                apkURI?.let {
                    val intent = Intent()
                    intent.action = Intent.ACTION_SEND
                    // This grants the receiving app read access to the content URI, which it could
                    // not open without the grant.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.setDataAndType(apkURI, contentResolver.getType(apkURI))
                    intent.putExtra(Intent.EXTRA_STREAM, apkURI)
                    intent.putExtra(Intent.EXTRA_TEXT, caption)

                    // Limits the share to one fixed messaging app package instead of showing the
                    // system chooser.
                    if (shouldSendOnWhatsapp) {
                        intent.setPackage("com.whatsapp")
                    }

                    try {
                        startActivity(intent)
                    } catch (exception: ActivityNotFoundException) {
                        return@let
                    }
                }

            } else {
                // A non-null share flag makes the download share the file once it completes.
                requestDownload(shouldSendOnWhatsapp, videoTitle, url, caption)
            }
        } else {
            Log.d("GrowVideoPlayActivity", "downloadAndShare: Either Video title or download url was null for video")
        }
    }

    private fun showDeleteConfirmation(videoId: String) {

        val title = resources.getString(R.string.delete_video)
        val message = resources.getString(R.string.delete_video_msg)
        val positiveButtonText = resources.getString(R.string.delete_caps)

        val dialogListener = object : ConfirmDialog.ConfirmDialogListener {
            override fun onConfirm(dialogID: Int) {
                // The observer is attached before deleteVideo runs, so the loading and result
                // states are seen.
                prepareDeleteObserver()
                viewModel.deleteVideo(videoId)
            }

            override fun onCancel(dialogID: Int) {
            }
        }

        val dialog = ConfirmDialog(
            this,
            5,
            R.drawable.ic_delete_dialog,
            title,
            message,
            positiveButtonText,
            dialogListener,
            false,
            "",
            true
        )
        dialog.show()
    }

    private fun prepareDeleteObserver() {
        val deleteLiveData = viewModel.getDeleteVideoLiveData()
        // Removing old observers stops a new one from stacking up on each delete.
        deleteLiveData.removeObservers(this)
        val previous = deleteLiveData.value
        deleteLiveData.observe(this) {
            // LiveData replays its last value to a new observer. Skipping that exact object keeps
            // an earlier delete's SUCCESS from showing the toast and reloading again.
            if (it === previous) return@observe
            when (it.status) {
                ResourceStatus.LOADING -> {  showLoading()  }
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    showToast(resources.getString(R.string.video_deleted))
                    // The list is cleared and page one is fetched again, so the deleted row
                    // disappears.
                    adapter?.clearVideos()
                    viewModel.fetchMyVideos(true)
                }
                ResourceStatus.ERROR -> {
                    hideLoading()
                    onError(it.error?.localizedMessage)
                }
                else -> {}
            }
        }
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * True when the swipe spinner is not showing.
     */
    val isNotRefreshing: Boolean
        get() = binding.swipeRefreshLayout.isRefreshing.not()

    /**
     * The swipe spinner serves as this screen's loading indicator.
     */
    override fun showLoading() {
        binding.swipeRefreshLayout.isRefreshing = true
    }

    override fun hideLoading() {
        binding.swipeRefreshLayout.isRefreshing = false
    }

    private fun requestDownload(
        shareOnWhatsapp: Boolean?,
        downloadUrl: String?,
        videoTitle: String?,
        url: String?
    ) {
        // Without the permission, the permissions are only requested and the download is not
        // started here.
        if (hasPermission(WRITE_EXTERNAL_STORAGE)) {
            downloadVideoWithRetry(shareOnWhatsapp, downloadUrl, videoTitle, url)

        } else {
            askPermissions(
                345,
                *viewModel.getPermissions(WRITE_EXTERNAL_STORAGE)
            )
        }
    }

    private fun downloadVideoWithRetry(
        shareOnWhatsapp: Boolean?,
        downloadUrl: String?,
        videoTitle: String?,
        url: String?,
        retryCount: Int = 0
    ) {
        if (downloadUrl != null && videoTitle != null) {

            // The local file is looked up by downloadUrl, with the same count numbering shareVideo
            // uses.
            val videoTitleToSearch: String = if (0 == viewModel.getFileCount(downloadUrl)) {
                downloadUrl
            } else {
                PathBuilder.appendCount(downloadUrl, viewModel.getFileCount(downloadUrl))
            }

            val file = FileUtils.getFile(this,videoTitleToSearch)
            // An existing file only shows a toast, even when a share was requested.
            if (file != null && file.exists()) {
                showToast(getString(R.string.video_already_downloaded))
            } else {
                VideoDownloader.show(this, downloadUrl, videoTitle, object : VideoDownloader.DownloadListener {
                    override fun onCancelled() {
                    }

                    // The share uses downloadUrl in the title position, so shareVideo looks the
                    // file up under that name.
                    override fun onDownloaded(videoPath: File) {
                        showToast(getString(R.string.video_downloaded))
                        if (shareOnWhatsapp != null)
                            shareVideo(shareOnWhatsapp, downloadUrl, videoTitle, url)
                    }

                    override fun onFailed(
                        message: String?,
                        errorCode: Int
                    ) {
                        // 1001: a file with this name already exists, retry with the next numbered name
                        if(errorCode == 1001) {
                            // Trace: on the first failure retryCount is 0, so downloadUrl becomes
                            // the stored base, its count is incremented, and the download retries
                            // under appendCount(base, count). Later failures reuse the stored
                            // base, each time with the new count. At most three retries run before
                            // the message is shown.
                            if (retryCount < 3) {
                                val baseUrl = if (retryCount == 0) downloadUrl else baseDownloadUrl ?: downloadUrl
                                baseDownloadUrl = baseUrl
                                viewModel.incrementFileCount(baseUrl)
                                downloadVideoWithRetry(shareOnWhatsapp, PathBuilder.appendCount(baseUrl,viewModel.getFileCount(baseUrl)), videoTitle, url, retryCount + 1)
                            } else {
                                message?.let { showToast(it) }
                            }
                        } else {
                            message?.let { showToast(it) }
                        }
                    }
                }).show()
            }
        }
    }
}
