/*
 * Plays a growth video in an ExoPlayer-backed view, either a template preview or one of the user's
 * saved videos, and offers actions that depend on which kind was opened. The source-screen extra
 * picks the mode: loadVideoFromIntent stores the parcelable in the view model, and later calls
 * read it back through getTemplate or getMyVideo. Template mode shows an edit button that opens a
 * recipient screen or asks the view model for a template form, whose LiveData result launches the
 * edit form. Saved-video mode offers delete, download and two share actions that look for a local
 * file, download it when missing and share again once the download succeeds.
 */
package co.valmera.app.ui.tutor.grow.videos

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.dash.DefaultDashChunkSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView

import co.valmera.app.R
import co.valmera.app.data.model.grow.videos.GrowVideoTemplateFormModel
import co.valmera.app.data.model.grow.videos.MyVideoTemplateModel
import co.valmera.app.data.model.grow.videos.VideoTemplate
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.notifications.create.notificationRecipients.notificationRecipientsDetails.RecipientDetailsActivity

import co.valmera.app.databinding.GrowVideoPlayBinding

import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog
import co.valmera.app.ui.common.utils.dialogs.VideoDownloader

import co.valmera.app.utils.FileUtils

import co.valmera.app.utils.analytics.Analytics

import co.valmera.app.utils.PathBuilder

import co.valmera.app.ui.tutor.grow.videos.GrowVideoPlayViewModel

import co.valmera.app.ui.base.Resource

import java.io.File

class GrowVideoPlayActivity : BaseActivity() {

    private lateinit var viewModel: GrowVideoPlayViewModel
    private lateinit var binding: GrowVideoPlayBinding
    /**
     * Null until playVideo builds it; the lifecycle callbacks use safe calls, so a screen with no
     * playable URL never touches a player. Released and cleared in onDestroy.
     */
    private var player: ExoPlayer? = null

    companion object {
        /**
         * The source screen is passed through as given; loadVideoFromIntent and
         * setupActionsBySource only act when it equals "SOURCE_SCREEN_TEMPLATE" or
         * "SOURCE_SCREEN_MY_VIDEOS". The category extra is read again later for analytics and for
         * the edit screens.
         */
        fun createTemplateIntent(
            context: Context,
            videoTemplate: VideoTemplate,
            sourceScreen: String,
            categoryType: String?
        ): Intent {
            return Intent(context, GrowVideoPlayActivity::class.java).apply {
                putExtra("PARAM_VIDEO_TEMPLATE_DATA", videoTemplate)
                putExtra("PARAM_SOURCE_SCREEN", sourceScreen)
                putExtra("PARAM_CATEGORY_TYPE", categoryType)
            }
        }

        /**
         * Carries no category extra, so in this mode trackEvent takes the category from the saved
         * video itself.
         */
        fun createMyVideoIntent(
            context: Context,
            myVideoData: MyVideoTemplateModel,
            sourceScreen: String
        ): Intent {
            return Intent(context, GrowVideoPlayActivity::class.java).apply {
                putExtra("PARAM_MY_VIDEO_DATA", myVideoData)
                putExtra("PARAM_SOURCE_SCREEN", sourceScreen)
            }
        }
    }

    /**
     * Order matters: the view model must exist before loadVideoFromIntent stores data in it, and
     * that data must be stored before it is read back below. Observers are registered here, once,
     * so delete and template-form results reach this screen whenever they arrive.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = GrowVideoPlayBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initViewModel()
        setupToolbar()
        setupActions()
        loadVideoFromIntent()

        // At most one of these is set, since loadVideoFromIntent sets one or neither. A null URL,
        // or an unrecognised source screen, leaves the screen without a player.
        val template = viewModel.getTemplate()
        val myVideoData = viewModel.getMyVideo()
        when {
            template != null -> {
                template.previewURL?.let { playVideo(it) }
            }

            myVideoData != null -> {
                myVideoData.videoUrl?.let { playVideo(it) }
            }
        }
        observeTemplateForm()
        observeDeleteState()
    }

    /**
     * Pauses, then releases the decoder and network resources; clearing the field stops later safe
     * calls from reaching a released player.
     */
    override fun onDestroy() {
        super.onDestroy()
        pausePlayer()
        player?.release()
        player = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Pausing only clears playWhenReady, so the player keeps its position and buffered media, and
     * onResume continues from the same point.
     */
    override fun onPause() {
        super.onPause()
        pausePlayer()
    }

    override fun onResume() {
        super.onResume()
        resumePlayer()
    }

    private fun initViewModel() {
        activityComponent.inject(this)
        viewModel = ViewModelProvider(this, viewModelFactory).get(GrowVideoPlayViewModel::class.java)
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // Blanks the title that setSupportActionBar would otherwise show, leaving only the back
        // arrow.
        binding.toolbar.title = ""
    }

    private fun setupActions() {
        setupActionsBySource()
    }

    /**
     * Expects each option layout to contain views with ids item_text and icon; the drawable is
     * loaded without a theme.
     */
    private fun bindOptionItem(text: String, itemView: View, iconRes: Int) {
        itemView.findViewById<TextView>(R.id.item_text).text = text
        itemView.findViewById<ImageView>(R.id.icon)
            .setImageDrawable(ResourcesCompat.getDrawable(resources, iconRes, null))
    }

    private fun resumePlayer() {
        player?.playWhenReady = true
    }

    private fun pausePlayer() {
        player?.playWhenReady = false
    }

    // Picks the media source type from the last path segment of the URL
    private fun createMediaSource2(uri: Uri): MediaSource {
        // A WebView is created here only to read the device's default browser user agent, which is
        // then sent with the media HTTP requests.
        val webView = WebView(this)
        val userAgent = webView.settings.userAgentString
        // A URL with no path segment gives an empty string, which matches neither check below and
        // falls through to DASH.
        val path: String = uri.lastPathSegment ?: ""
        // Matching uses contains and this check runs first, so "clip.mp4" plays progressively and
        // "mp4_part.m3u8" also plays progressively rather than as HLS.
        val mediaSource = if (path.contains("mp3") || path.contains("mp4")) {
            ProgressiveMediaSource.Factory(
                DefaultHttpDataSource.Factory().setUserAgent(userAgent)
            ).createMediaSource(MediaItem.fromUri(uri))
        } else if (path.contains("m3u8")) {
            HlsMediaSource.Factory(
                DefaultHttpDataSource.Factory().setUserAgent(userAgent)
            ).createMediaSource(MediaItem.fromUri(uri))
        } else {
            // Reached for every other segment, for example "manifest.mpd" or a name with no
            // extension.
            DashMediaSource.Factory(
                DefaultDashChunkSource.Factory(DefaultHttpDataSource.Factory().setUserAgent("ua")),
                DefaultHttpDataSource.Factory().setUserAgent(userAgent)
            ).createMediaSource(MediaItem.fromUri(uri))
        }
        return mediaSource
    }

    private fun playVideo(videoUrl: String?) {
        // Seek back and seek forward each move 10 000 ms, which is 10 seconds per press of the
        // player controls.
        player = ExoPlayer.Builder(binding.playerView.context)
            .setSeekBackIncrementMs(10000L)
            .setSeekForwardIncrementMs(10000L)
            .build()
        player?.repeatMode = Player.REPEAT_MODE_OFF
        binding.playerView.player = player
        val mediaUrl = Uri.parse(videoUrl)
        val mediaSource = createMediaSource2(mediaUrl)

        // The true argument resets the position to the start; the false argument keeps the
        // player's existing state.
        player?.prepare(mediaSource, true, false)
        player?.repeatMode = Player.REPEAT_MODE_OFF
        player?.playWhenReady = true
        // Shows the buffering indicator whenever the player buffers, even while paused.
        binding.playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
    }

    private fun showTemplateActions() {
        binding.myVideoOptions.visibility = View.GONE
        binding.editButton.visibility = View.VISIBLE
    }

    private fun observeTemplateForm() {
        viewModel.templateFormLiveData.observe(this) { handleTemplateFormState(it) }
    }

    /**
     * Handles the result of fetchTemplateForm, which onEditClick triggers for the "defaultScreen"
     * and any unlisted template form screen.
     */
    private fun handleTemplateFormState(resource: Resource<GrowVideoTemplateFormModel>) {
        when (resource.status) {
            ResourceStatus.LOADING -> {
                viewModel.loadingState.isLoading = true
                // Blocks further taps on edit while a fetch is in progress; both SUCCESS and ERROR
                // restore it.
                binding.editButton.isClickable = false
            }
            ResourceStatus.SUCCESS -> {
                viewModel.loadingState.isLoading = false
                // Only a non-null inner form model opens the edit screen; otherwise a SUCCESS just
                // re-enables the button. SINGLE_TOP reuses the edit screen if it is already on
                // top.
                resource.data?.videoTemplateFormModel?.let { data ->
                    startActivity(
                        VideoEditFormActivity.createIntent(
                            this,
                            data,
                            false,
                            intent.getStringExtra("PARAM_CATEGORY_TYPE")
                        ).addFlags(
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                    )
                }
                binding.editButton.isClickable = true
            }
            ResourceStatus.ERROR -> {
                viewModel.loadingState.isLoading = false
                onError(resource.error?.localizedMessage)
                binding.editButton.isClickable = true
            }
            else -> {
            }
        }
    }

    private fun observeDeleteState() {
        viewModel.deleteLiveData.observe(this) { handleDeleteState(it) }
    }

    /**
     * Handles the result of deleteVideo, which is started only from the delete dialog's confirm
     * callback.
     */
    private fun handleDeleteState(resource: Resource<Any?>) {
        when (resource.status) {
            ResourceStatus.LOADING -> {
                viewModel.loadingState.isLoading = true
            }
            ResourceStatus.SUCCESS -> {
                viewModel.loadingState.isLoading = false
                showMessage(R.string.video_deleted)
                // CLEAR_TOP removes this player and any screens above an existing list screen in
                // the task, so the deleted video's page is not left on the back stack.
                startActivity(Intent(this@GrowVideoPlayActivity, MyVideosActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
            }
            ResourceStatus.ERROR -> {
                viewModel.loadingState.isLoading = false
                onError(resource.error?.localizedMessage)
            }
            else -> {
            }
        }
    }

    /**
     * Downloads straight away once storage permission is held. Otherwise it only requests the
     * permission with request code 345, and this call starts no download.
     */
    private fun shareWithPermission(shareToWhatsapp: Boolean?, shareText: String?) {
        if (hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            downloadVideo(shareToWhatsapp, shareText, null)
        } else {
            requestPermissions(345, *viewModel.checkPermissions("android.permission.WRITE_EXTERNAL_STORAGE"))
        }
    }

    private fun showDeleteDialog() {
        val title = resources.getString(R.string.delete_video)
        val info = resources.getString(R.string.delete_video_msg)
        val buttonText = resources.getString(R.string.delete_caps)
        ConfirmationDialog(
            this,
            5,
            R.drawable.ic_delete_dialog,
            title,
            info,
            buttonText,
            object : ConfirmationDialog.ConfirmDialogListener {
                // The delete result is observed from onCreate. A saved video without
                // an id sends no delete request.
                override fun onConfirm(requestCode: Int) {
                    viewModel.getMyVideo()?.videoId?.let {
                        viewModel.deleteVideo(it)
                    }
                }

                override fun onCancel(requestCode: Int) {
                }
            },
            false,
            "",
            true
        ).show()
    }

    /**
     * Shares the local copy of the saved video. When no copy exists it starts a download, and a
     * successful download calls this method again with the same arguments, which then finds the
     * file.
     */
    private fun shareVideo(shareToWhatsapp: Boolean, shareText: String?) {
        trackEvent("grow_video_share_click", shareToWhatsapp)
        val title = viewModel.getMyVideo()?.videoTitle
        val url = viewModel.getMyVideo()?.videoUrl
        when {
            title != null && url != null -> {
                // A download status of 0 means the file is stored under the plain title; any other
                // status builds the file name from the title and that status, as downloadVideo
                // does.
                val file = when {
                    viewModel.getDownloadStatus(title) == 0 -> {
                        FileUtils.getFile(this, title)
                    }
                    else -> FileUtils.getFile(
                        this,
                        PathBuilder.build(title, viewModel.getDownloadStatus(title))
                    )
                }
                when {
                    // A missing or absent file routes to shareWithPermission, which leads to a
                    // download and then back here.
                    file != null && file.exists() -> {
                        val photoURI = FileProvider.getUriForFile(
                            this,
                            resources.getString(R.string.valmera_provider_authority),
                            file
                        )
                        photoURI?.run {
                            val shareIntent = Intent()
                            shareIntent.action = Intent.ACTION_SEND
                            // The receiving app gets read access only to this content URI from the
                            // FileProvider, not to the storage path.
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            shareIntent.setDataAndType(this, contentResolver.getType(this))
                            shareIntent.putExtra(Intent.EXTRA_STREAM, this)
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)
                            // Restricting the intent to one package makes the system skip the
                            // chooser. If that app is not installed, the ActivityNotFoundException
                            // below is swallowed and nothing is shown.
                            if (shareToWhatsapp) {
                                shareIntent.setPackage("com.whatsapp")
                            }
                            try {
                                startActivity(shareIntent)
                            } catch (er: ActivityNotFoundException) {
                            }
                        }
                    }
                    else -> shareWithPermission(shareToWhatsapp, shareText)
                }
            }
            else -> {
                Log.d("GrowVideoPlayActivity", "downloadAndShare: Either Video title or download url was null for video")
            }
        }
    }

    /**
     * A null title means the saved video's own title; retries pass the built retry name instead.
     * When shareToWhatsapp is null, as for the download button, a successful download shares
     * nothing.
     */
    private fun downloadVideo(
        shareToWhatsapp: Boolean?,
        shareText: String?,
        title: String?,
        retryCount: Int = 0
    ) {

        val videoTitle = title ?: viewModel.getMyVideo()?.videoTitle
        val downloadUrl = viewModel.getMyVideo()?.videoUrl

        // Both a name and a URL are needed; without them nothing happens and no message is shown.
        if (videoTitle == null || downloadUrl == null) return

        // Uses the same status-based file name rule as shareVideo, so both look for the same file.
        val file = if (viewModel.getDownloadStatus(videoTitle) == 0) {
            FileUtils.getFile(this, videoTitle)
        } else {
            FileUtils.getFile(
                this,
                PathBuilder.build(videoTitle, viewModel.getDownloadStatus(videoTitle))
            )
        }

        // Returns early so an existing file is never downloaded twice; shareVideo only reaches
        // here when it found no file.
        if (file != null && file.exists()) {
            showMessage(getString(R.string.video_already_downloaded))
            return
        }

        VideoDownloader.download(
            this,
            videoTitle,
            downloadUrl,
            object : VideoDownloader.DownloadListener {

                override fun onDownloadFailure(message: String?, code: Int) {

                    // Only failure code 1001 is retried, after markRetry updates the download
                    // status for the base title, so the next attempt uses a name built from the
                    // new status.
                    if (code == 1001) {
                        // retryCount starts at 0 and each retry adds 1. Failures at 0, 1 and 2
                        // retry, and a failure at 3 shows the message, giving at most four
                        // attempts.
                        if (retryCount < 3) {
                            val baseTitle = viewModel.getMyVideo()?.videoTitle ?: videoTitle
                            viewModel.markRetry(baseTitle)
                            downloadVideo(
                                shareToWhatsapp,
                                shareText,
                                PathBuilder.build(baseTitle, viewModel.getDownloadStatus(baseTitle)),
                                retryCount + 1
                            )
                        } else {
                            message?.let { showMessage(it) }
                        }
                    } else {
                        message?.let { showMessage(it) }
                    }
                }

                // Success reports the download. For a share action it re-enters shareVideo, which
                // now finds the file on disk.
                override fun onDownloadSuccess(file: File) {
                    showMessage(getString(R.string.video_downloaded))

                    shareToWhatsapp?.let {
                        shareVideo(it, shareText)
                    }
                }

                override fun onDownloadStarted() {
                    // no-op
                }
            })
            .show()
    }



    /**
     * Builds the analytics payload from whichever video kind is loaded; share_medium is added only
     * for share events, where the flag is non-null.
     */
    private fun trackEvent(eventName: String, shareToWhatsapp: Boolean?) {
        val map = HashMap<String, Any>()
        viewModel.getMyVideo()?.videoId?.let { map["video_id"] = it }
        // In template mode the category comes from the intent extra, and a missing extra gives an
        // empty string rather than no key.
        if (viewModel.getMyVideo() == null) {
            viewModel.getTemplate()?.templateId?.let { map["template_id"] = it }
            map["category"] = intent.getStringExtra("PARAM_CATEGORY_TYPE").orEmpty()
        }
        // For a saved video this is the only source of category; when its categoryType is null the
        // map has no category key.
        viewModel.getMyVideo()?.categoryType?.let { map["category"] = it }
        shareToWhatsapp?.let {
            map["share_medium"] = if (it) "whatsapp" else "others"
        }
        if (viewModel.isTutor) map["tutor_id"] = viewModel.userDetails.id
        map["screen_name"] = "growth_videos_player"
        Analytics.trackEvent(eventName, map, this)
    }

    /**
     * Any other source screen value, or no extra, stores neither kind. Both getters then return
     * null, and no video or action is set up.
     */
    private fun loadVideoFromIntent() {
        if (intent.hasExtra("PARAM_SOURCE_SCREEN") && intent.getStringExtra("PARAM_SOURCE_SCREEN") == "SOURCE_SCREEN_TEMPLATE") {
            val videoTemplate = if (intent.hasExtra("PARAM_VIDEO_TEMPLATE_DATA")) {
                intent.getParcelableExtra<VideoTemplate>("PARAM_VIDEO_TEMPLATE_DATA")
            } else {
                null
            }
            viewModel.setVideoTemplate(videoTemplate)
        } else if (intent.hasExtra("PARAM_SOURCE_SCREEN") && intent.getStringExtra("PARAM_SOURCE_SCREEN") == "SOURCE_SCREEN_MY_VIDEOS") {
            val myVideoTemplateModel = if (intent.hasExtra("PARAM_MY_VIDEO_DATA")) {
                intent.getParcelableExtra<MyVideoTemplateModel>("PARAM_MY_VIDEO_DATA")
            } else {
                null
            }
            viewModel.setMyVideo(myVideoTemplateModel)
        }
    }

    /**
     * Wires click listeners only for the two known source screens; for any other value neither set
     * of actions gets listeners.
     */
    private fun setupActionsBySource() {
        val sourceScreen = if (intent.hasExtra("PARAM_SOURCE_SCREEN")) {
            intent.getStringExtra("PARAM_SOURCE_SCREEN")
        } else {
            null
        }
        when (sourceScreen) {
            "SOURCE_SCREEN_TEMPLATE" -> {
                binding.editButton.setOnClickListener { onEditClick(it) }
                showTemplateActions()
            }
            "SOURCE_SCREEN_MY_VIDEOS" -> {
                showMyVideoActions()
                binding.delete.root.setOnClickListener { onDeleteClick(it) }
                binding.download.root.setOnClickListener { onDownloadClick(it) }
                binding.whatsappShare.root.setOnClickListener { onWhatsappShareClick(it) }
                binding.share.root.setOnClickListener { onOtherShareClick(it) }
            }
        }
    }

    /**
     * Fills the four option rows with their labels and icons and hides the template edit button.
     */
    private fun showMyVideoActions() {
        binding.myVideoOptions.visibility = View.VISIBLE
        binding.editButton.visibility = View.GONE
        bindOptionItem(
            resources.getString(R.string.whatsapp_option),
            binding.whatsappShare.root,
            R.drawable.ic_whatsapp_green
        )
        bindOptionItem(
            resources.getString(R.string.share),
            binding.share.root,
            R.drawable.ic_white_share_icon
        )
        bindOptionItem(
            resources.getString(R.string.download_option),
            binding.download.root,
            R.drawable.ic_download_white
        )
        bindOptionItem(
            resources.getString(R.string.delete),
            binding.delete.root,
            R.drawable.ic_chat_delete_new_white
        )
    }

    /**
     * Ignores taps while the view is disabled. Batch and course form screens open the recipient
     * picker with "batch" or "course"; every other value, including "defaultScreen", fetches the
     * template form, whose result handleTemplateFormState turns into the edit screen.
     */
    fun onEditClick(view: View) {
        if (!view.isEnabled) {
            return
        }
        when (viewModel.getTemplate()?.templateFormScreen) {
            "batchScreen" -> {
                startActivity(
                    viewModel.getTemplate()?.templateId?.let {
                        RecipientDetailsActivity.createIntent(
                            this,
                            it,
                            "batch",
                            intent.getStringExtra("PARAM_CATEGORY_TYPE")
                        )
                    }
                )
                trackEvent("grow_video_edit_click", null)
            }
            "courseScreen" -> {
                startActivity(
                    viewModel.getTemplate()?.templateId?.let {
                        RecipientDetailsActivity.createIntent(
                            this,
                            it,
                            "course",
                            intent.getStringExtra("PARAM_CATEGORY_TYPE")
                        )
                    }
                )
                trackEvent("grow_video_edit_click", null)
            }
            "defaultScreen" -> {
                // A template without an id fetches nothing, but the edit click is still tracked on
                // the next line.
                viewModel.getTemplate()?.templateId?.let { viewModel.fetchTemplateForm(it, null, null) }
                trackEvent("grow_video_edit_click", null)
            }
            else -> {
                viewModel.getTemplate()?.templateId?.let { viewModel.fetchTemplateForm(it, null, null) }
                trackEvent("grow_video_edit_click", null)
            }
        }
    }

    /**
     * The delete is tracked when the dialog opens, before the user confirms or cancels.
     */
    fun onDeleteClick(view: View) {
        showDeleteDialog()
        trackEvent("grow_video_delete_click", null)
    }

    /**
     * Both share buttons pass the saved video's share text, which goes into the share intent as
     * EXTRA_TEXT.
     */
    fun onWhatsappShareClick(view: View) {
        shareVideo(true, viewModel.getMyVideo()?.shareText)
    }

    fun onOtherShareClick(view: View) {
        shareVideo(false, viewModel.getMyVideo()?.shareText)
    }

    /**
     * Passes a null share flag, so a successful download only shows its message and does not open
     * a share.
     */
    fun onDownloadClick(view: View) {
        shareWithPermission(null, viewModel.getMyVideo()?.shareText)
        trackEvent("grow_video_download_click", null)
    }

}
