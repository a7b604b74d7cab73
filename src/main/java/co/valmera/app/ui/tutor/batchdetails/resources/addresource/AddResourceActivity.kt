/*
 * Screen for adding a YouTube video as a resource, either free or for the batch passed in the
 * launching intent. The submit button's label doubles as the mode: in check mode the link's video
 * id is fetched through the view model, and a successful result fills the preview and switches to
 * add mode, while editing the link afterwards clears the preview and returns to check mode. In add
 * mode the edited title and the link go back to the view model, and its share result finishes the
 * screen with the share data. Tags are loaded on demand, then edited in a separate selector whose
 * result replaces the selection.
 */
package co.valmera.app.ui.tutor.batchdetails.resources.addresource

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.resources.YoutubeItem
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.freeresources.selecttags.SelectTagsActivity
import co.valmera.app.utils.DateUtils
import co.valmera.app.utils.ImageUtils
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import co.valmera.app.databinding.ActivityAddResourceBinding
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.analytics.Analytics
import co.valmera.app.ui.base.Resource
import co.valmera.app.utils.extensions.toVisibility
import androidx.core.content.ContextCompat

class AddResourceActivity : BaseActivity() {

    lateinit var viewModel: AddResourceViewModel
    lateinit var binding: ActivityAddResourceBinding

    /**
     * Registered as a property initializer so it exists before the activity starts, as the result
     * API requires; results are routed to handleTagsResult.
     */
    private val selectTagsLauncher =
        registerForActivityResult(StartActivityForResult()) {
            it.handleTagsResult()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddResourceBinding.inflate(layoutInflater)
        setContentView(binding.root)
        injectDependencies()
        viewModel = ViewModelProvider(this, viewModelFactory)[AddResourceViewModel::class.java]
        // Without the free-resource extra the screen closes with an error toast, and no views or
        // observers are set up.
        if (intent != null && intent.hasExtra("PARAM_FREE_RESOURCE")) {
            viewModel.isFreeResource = intent.getBooleanExtra("PARAM_FREE_RESOURCE", false)
            // Batch details are only assigned for batch resources; finishWithShareData needs them
            // non-null to track its analytics event.
            if (!viewModel.isFreeResource) viewModel.batchDetails =
                intent.getParcelableExtra("param_batch_details")
            // The 0 and true defaults never take effect because each extra is read only when
            // present; otherwise the view model keeps its own values.
            if (intent.hasExtra("PARENT_FOLDER_ID")) {
                viewModel.parentFolderId = intent.getIntExtra("PARENT_FOLDER_ID", 0)
            }
            if (intent.hasExtra("PARAM_FILTER_VISIBLE")) {
                viewModel.isFilterVisible = intent.getBooleanExtra("PARAM_FILTER_VISIBLE", true)
            }
            setupViews()
            observeViewModel()
        } else {
            // finish() only schedules teardown, so the toast shown after it still appears.
            finish()
            showToast(getString(R.string.error_adding_resource_try_again))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> { finish(); true }
        else -> super.onOptionsItemSelected(item)
    }

    private fun setupViews() {
        setupToolbar()
        // Starting with an empty selection makes the first tag tap load tags instead of opening
        // the selector.
        viewModel.selectedTags = arrayListOf()
        (binding.etEnterLink.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // Editing the link invalidates an already loaded preview
                if (isPreviewVisible()) clearLinkPreview()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
        }))
        binding.btnSelectTags.visibility = viewModel.isTagsEnabled.toVisibility()
        binding.tvTagsLabel.visibility = viewModel.isTagsEnabled.toVisibility()
        binding.btnSelectTags.setOnClickListener { onSelectTagsClick(it) }
        binding.btnSubmit.setOnClickListener { onSubmitClick(it) }
    }

    private fun setupToolbar() = with(binding) {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.add_resource)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun observeViewModel() {
        // Each stream reports LOADING, SUCCESS or ERROR, and all three handlers show progress
        // while loading and pass error messages to onError.
        viewModel.youtubeResult.observe(this) { it.onYoutubeResult() }
        viewModel.shareResult.observe(this) { it.onShareResult() }
        viewModel.tagsResult.observe(this) { it.onTagsResult() }
    }

    /**
     * Written as extensions on Resource so status, data and error read directly; any other status
     * is ignored.
     */
    private fun Resource<YoutubeItem>.onYoutubeResult() {
        when (status) {
            ResourceStatus.LOADING -> showProgress()
            ResourceStatus.SUCCESS -> {
                hideProgress()
                showYoutubePreview(item = data)
            }
            ResourceStatus.ERROR -> {
                hideProgress()
                onError(error?.localizedMessage)
            }
            else -> Unit
        }
    }

    private fun Resource<AppSharingData>.onShareResult() {
        when (status) {
            ResourceStatus.LOADING -> showProgress()
            ResourceStatus.SUCCESS -> {
                hideProgress()
                finishWithShareData(shareData = data)
            }
            ResourceStatus.ERROR -> {
                hideProgress()
                onError(error?.localizedMessage)
            }
            else -> Unit
        }
    }

    private fun Resource<ArrayList<NameId>>.onTagsResult() {
        when (status) {
            ResourceStatus.LOADING -> showProgress()
            ResourceStatus.SUCCESS -> {
                hideProgress()
                // A missing tag list is treated as empty, so the selector still opens.
                onTagsLoaded(data ?: arrayListOf())
            }
            ResourceStatus.ERROR -> {
                hideProgress()
                onError(error?.localizedMessage)
            }
            else -> Unit
        }
    }

    private fun showYoutubePreview(item: YoutubeItem?) {
        hideKeyboard()
        if (item != null) {
            // The fetched title is only prefilled; the user may edit it before adding.
            binding.etEnterTitle.setText(item.snippet.title)
            ImageUtils.loadImage(
                binding.ivThumbnail,
                item.snippet.thumbnails.mediumVal.url,
                ColorDrawable(ContextCompat.getColor(this, R.color.black)),
            )
            if (item.snippet.liveBroadcastContent == YoutubeItem.LIVE_VIDEO_OPTIONS.LIVE.value) {
                binding.tvDuration.visibility = View.GONE
                binding.tvLive.visibility = View.VISIBLE
            } else {
                binding.tvDuration.visibility = View.VISIBLE
                binding.tvLive.visibility = View.GONE
                binding.tvDuration.text = viewModel.formatDuration(item.contentDetails.duration)
            }
            binding.layoutPreview.visibility = View.VISIBLE
            // Setting the button to the add label is what moves submit into add mode.
            binding.btnSubmit.text = getString(R.string.add_resource)
        } else {
            // A successful fetch with no item counts as a bad link and resets the screen to check
            // mode.
            showInvalidUrl()
            clearLinkPreview()
        }
    }

    private fun ActivityResult.handleTagsResult() {
        // A cancelled selector leaves the previous selection untouched; an OK result without the
        // list extra clears it.
        if (resultCode == RESULT_OK) {
            viewModel.selectedTags =
                data?.getParcelableArrayListExtra("PARAM_ITEMS") ?: arrayListOf()
            binding.tvTags.text = viewModel.getTagsDisplayText()
        }
    }

    private fun clearLinkPreview() = with(binding) {
        layoutPreview.visibility = View.GONE
        btnSubmit.text = getString(R.string.check_link)
        // Resetting the label and the stored item together keeps submit from adding a video that
        // the edited link no longer points to.
        viewModel.youtubeItem = null
    }

    private fun showInvalidUrl() = showMessage(getString(R.string.invalid_video_link_url))

    private fun finishWithShareData(shareData: AppSharingData?) {
        val batchDetails = viewModel.batchDetails
        // The event is only tracked for batch resources with batch video enabled; the result is
        // set and the screen closes either way.
        if (batchDetails != null && viewModel.isBatchVideoEnabled()) {
            trackEvent(batchDetails, "batch_video_added")
        }
        setResult(
            RESULT_OK,
            Intent().putExtra("SHAREABILITY_DIALOG_DATA", shareData)
        )
        finish()
    }

    fun onSubmitClick(view: View) = submit()

    private fun isPreviewVisible(): Boolean = binding.layoutPreview.visibility == View.VISIBLE

    /**
     * A non-empty selection opens the selector directly; an empty one first loads tags, and the
     * SUCCESS handler then opens the selector through onTagsLoaded, so an empty loaded list
     * reloads on the next tap.
     */
    fun onSelectTagsClick(view: View) = if (viewModel.selectedTags.isNotEmpty()) openTagSelector() else viewModel.loadTags()

    private fun submit() {
        when {
            // Check mode: an empty field asks for a URL, a link with no parsable video id asks for
            // a valid one, and only a parsed id is fetched.
            binding.btnSubmit.text == getString(R.string.check_link) -> when {
                binding.etEnterLink.text.isNotEmpty() -> {
                    val id = DateUtils.parseYoutubeId(binding.etEnterLink.text.toString())
                    if (id != null) viewModel.fetchYoutubeDetails(id) else showMessage(getString(R.string.enter_valid_yt_video_link))
                }
                else -> showMessage(getString(R.string.enter_url_first))
            }

            binding.btnSubmit.text == getString(R.string.add_resource) -> when {
                // Add mode needs a title of at least 5 characters, counted before trimming; for
                // example "Intro" passes, while "Demo" shows the minimum-length message.
                binding.etEnterTitle.text.isNotEmpty() && binding.etEnterTitle.text?.length ?: 0 > 4 -> when (viewModel.youtubeItem != null) {
                    true -> {
                        // The trimmed title overwrites the fetched one on the stored item before
                        // the link is handed over, so the view model holds the edited title.
                        viewModel.youtubeItem?.snippet?.title = binding.etEnterTitle.text.toString().trim { it <= ' ' }
                        viewModel.setVideoLink(binding.etEnterLink.text.toString().trim { it <= ' ' })
                    }
                    else -> Unit
                }
                else -> showMessage(getString(R.string.title_required_min_5_char))
            }
        }
    }

    private fun onTagsLoaded(tags: ArrayList<NameId>) {
        // The loaded list becomes the current selection and is also what the selector receives as
        // its selectable list.
        viewModel.selectedTags = tags
        openTagSelector()
    }

    /**
     * The selector gets the current selection as its list and is allowed to offer adding new tags.
     */
    private fun openTagSelector() = selectTagsLauncher.launch(
        Intent(this, SelectTagsActivity::class.java)
            .putExtra("PARAM_SHOW_ADD_OPTION", true)
            .putParcelableArrayListExtra("param_selectable_list", viewModel.selectedTags)
    )

    /**
     * Attributes are only filled when a batch is given; an exception while building or sending the
     * event is logged rather than thrown, so finishWithShareData still sets the result and
     * finishes.
     */
    private fun trackEvent(item: BatchBaseModel?, eventName: String) {
        try {
            val eventAttributes: HashMap<String, Any> = HashMap()
            if (item != null) {
                eventAttributes["batch_id"] = item.batchId
                eventAttributes["batch_name"] = item.name
                eventAttributes["tutor_id"] = viewModel.dataManager.getUserId()
            }
            Analytics.trackEvent(eventName, eventAttributes, this)
        } catch (exception: Exception) {
            ErrorLogger.logException(exception)
        }
    }

    private fun injectDependencies() = activityComponent.inject(this)
}
