/*
 * Builds a tabbed screen of free study resources from the launching intent's extras.
 * `handleDeeplink` fills the view model with a toolbar title and up to three tab models, then
 * `setupToolbar` and `setupViewPager` read that state, so `onCreate` must run in its written
 * order. Two observed LiveData streams drive the later flow. A resource-status result opens a
 * YouTube video or shows a message. A tag list is merged with the current selection and opens
 * `SelectTagsActivity`, whose result is stored back in the view model and pushed into the study
 * material and resources fragments. Each fragment loads its data lazily, on page selection or
 * through `onReady`.
 */
package co.valmera.app.ui.common.freeresources

import co.valmera.app.ui.adapters.BatchDetailsPagerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.SparseArray
import android.view.Menu
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.list.ResourceStatusResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.tabs.StudyMaterialTabModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.freeresources.freetest.FreeTestFragment
import co.valmera.app.ui.common.freeresources.selecttags.SelectTagsActivity
import co.valmera.app.ui.common.freeresources.studymaterial.StudyMaterialFragment
import co.valmera.app.ui.tutor.batchdetails.resources.ResourcesFragment
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.CurrencyFormatter
import com.google.gson.Gson
import co.valmera.app.databinding.ActivityPaymentsBinding
import co.valmera.app.utils.DeeplinkNavigator
import co.valmera.app.utils.extensions.decode
import co.valmera.app.utils.extensions.isEncoded
import co.valmera.app.utils.extensions.isNotEmpty
import co.valmera.app.utils.extensions.isTrue

class FreeResourcesActivity: BaseActivity(), ResourcesFragment.Listener,
    StudyMaterialFragment.OnFragmentInteractionListener,
    FreeTestFragment.Listener {

    companion object {
        /**
         * Always sets `DEEPLINK_SOURCE` to "SCREEN_MATERIAL" and never sets `TAB_INTER_CHANGED`,
         * so `handleDeeplink` builds the default order: study material first, video second.
         * `tabName` and `videoId` may be null.
         */
        fun start(context: Context, tabName: String?, videoId: String?) {
            val intent = Intent(context, FreeResourcesActivity::class.java)
            intent.putExtra("PARAM_TAB_NAME", tabName)
            intent.putExtra("PARAM_VIDEO_ID", videoId)
            intent.putExtra("DEEPLINK_SOURCE", "SCREEN_MATERIAL")
            context.startActivity(intent)
        }
    }

    /**
     * Assigned in `initViewModel`; reading it earlier throws
     * `UninitializedPropertyAccessException`.
     */
    lateinit var viewModel: FreeResourcesViewModel
    lateinit var pagerAdapter: BatchDetailsPagerAdapter
    /**
     * These three fragment fields are set only when `setupViewPager` creates a new fragment. When
     * `findFragment` returns an existing one, they stay uninitialized, which is why `onReady` and
     * `onActivityResult` check `isInitialized` first.
     */
    lateinit var studyMaterialFragment: StudyMaterialFragment
    lateinit var resourcesFragment: ResourcesFragment
    lateinit var freeTestFragment: FreeTestFragment
    lateinit var binding: ActivityPaymentsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPaymentsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The view model must exist before `handleDeeplink` writes tabs and title into it, and
        // those must be written before `initialize` reads them. `finish()` inside `handleDeeplink`
        // does not stop the remaining steps from running.
        initViewModel()
        handleDeeplink()
        initialize()
        selectInitialTab()
        loadVideoById()
    }

    /**
     * The id is decoded only when `isEncoded` reports true, otherwise it is used as given. A null
     * or empty result skips loading. The org id comes from a string resource via `toInt()`, which
     * throws `NumberFormatException` if that resource is not an integer.
     */
    fun loadVideoById() {
        val videoId = intent.getStringExtra("PARAM_VIDEO_ID")
        val isEncodedVideoId = videoId.isEncoded()
        val decodedId = if (isEncodedVideoId) videoId.decode() else videoId

        if (!TextUtils.isEmpty(decodedId)) {
            val jpId = getString(R.string.valmera_org_id).toInt()
            viewModel.loadVideo(decodedId, jpId)
        }
    }

    fun initViewModel() {
        this.getActivityComponent().inject(this)
        ViewModelProvider(this, viewModelFactory) [FreeResourcesViewModel::class.java]
            .run { viewModel = this }
    }

    fun selectInitialTab() {
        val tabName = intent.getStringExtra("PARAM_TAB_NAME")
        // Only the video tab name maps to the video tab's position. Any other or missing name keeps
        // the first tab.
        val isTabSwapped = intent.getStringExtra("DEEPLINK_SOURCE") == "SCREEN_MATERIAL" &&
            intent.getStringExtra("TAB_INTER_CHANGED").isTrue()
        // Example: a `tabName` matching the video label in any case gives position 1, or 0 when
        // `TAB_INTER_CHANGED` is true for "SCREEN_MATERIAL". Position 0 needs no selection because
        // the first tab is already selected. For "SCREEN_MATERIAL_V2", `isTabSwapped` is always
        // false, so position 1 is used whatever order the tab details produced.
        val tabPosition = if (getString(R.string.view_pager_free_resource_videos).equals(
                tabName,
                ignoreCase = true
            )
        )
            (if (isTabSwapped) 0 else 1) else 0

        // The video tab is position 1 in the default order and position 0 when tabs are swapped.
        if (tabPosition > 0) {
            binding.tabLayout.postDelayed({
                binding.tabLayout.getTabAt(tabPosition)?.select()
            }, 100)
        }
    }

    /**
     * The title defaults to the `study_material` string and is replaced by `DEEPLINK_TOOLBAR_NAME`
     * only when that extra is non-empty. With no `DEEPLINK_SOURCE`, no tabs are set here. An
     * unrecognized source finishes the activity.
     */
    fun handleDeeplink() {
        viewModel.setToolbarTitle(getString(R.string.study_material))

        val toolbarName = intent.getStringExtra("DEEPLINK_TOOLBAR_NAME")
        if (toolbarName.isNotEmpty()) {
            viewModel.setToolbarTitle(intent.getStringExtra("DEEPLINK_TOOLBAR_NAME"))
        }

        val deeplinkSource = intent.getStringExtra("DEEPLINK_SOURCE")
        deeplinkSource?.let {
            viewModel.setSource(it)
            when(it) {
                "SCREEN_MATERIAL" -> {
                    // Swapping changes only the order. Each label stays tied to its key, so the
                    // video tab still takes `DEEPLINK_SECOND_TAB_NAME` (or "VIDEO") and study
                    // material takes `DEEPLINK_FIRST_TAB_NAME` (or "STUDY MATERIAL").
                    if (intent.getStringExtra("TAB_INTER_CHANGED").isTrue()) {
                        if (intent.getStringExtra("DEEPLINK_SECOND_TAB_NAME").isNotEmpty()) {
                            viewModel.setFirstTab(StudyMaterialTabModel("video", intent.getStringExtra("DEEPLINK_SECOND_TAB_NAME")))
                        } else {
                            viewModel.setFirstTab(StudyMaterialTabModel("video", "video".uppercase()
                            ))
                        }
                        if (intent.getStringExtra("DEEPLINK_FIRST_TAB_NAME").isNotEmpty()) {
                            viewModel.setSecondTab(StudyMaterialTabModel("studyMaterial", intent.getStringExtra("DEEPLINK_FIRST_TAB_NAME")))
                        } else {
                            viewModel.setSecondTab(StudyMaterialTabModel("studyMaterial", "STUDY MATERIAL"))
                        }
                    } else {
                        if (intent.getStringExtra("DEEPLINK_FIRST_TAB_NAME").isNotEmpty()) {
                            viewModel.setFirstTab(StudyMaterialTabModel("studyMaterial", intent.getStringExtra("DEEPLINK_FIRST_TAB_NAME")))
                        } else {
                            viewModel.setFirstTab(StudyMaterialTabModel("studyMaterial", "STUDY MATERIAL"))
                        }
                        if (intent.getStringExtra("DEEPLINK_SECOND_TAB_NAME").isNotEmpty()) {
                            viewModel.setSecondTab(StudyMaterialTabModel("video", intent.getStringExtra("DEEPLINK_SECOND_TAB_NAME")))
                        } else {
                            viewModel.setSecondTab(StudyMaterialTabModel("video", "video".uppercase()))
                        }
                    }
                }

                "SCREEN_MATERIAL_V2" -> {
                    // Each tab comes from a JSON extra parsed by Gson into
                    // `StudyMaterialTabModel`. The first is guarded by `isNotEmpty`, while the
                    // second and third are only null-checked.
                    if (intent.getStringExtra("DEEPLINK_FIRST_TAB_DETAILS").isNotEmpty()) {
                        val tabDetails = intent.getStringExtra("DEEPLINK_FIRST_TAB_DETAILS")
                        viewModel.setFirstTab(Gson().fromJson(tabDetails,StudyMaterialTabModel::class.java))
                    }
                    intent.getStringExtra("DEEPLINK_SECOND_TAB_DETAILS")?.let {
                        viewModel.setSecondTab(Gson().fromJson(it,StudyMaterialTabModel::class.java))
                    }
                    intent.getStringExtra("DEEPLINK_THIRD_TAB_DETAILS")?.let {
                        viewModel.setThirdTab(Gson().fromJson(it,StudyMaterialTabModel::class.java))
                    }
                    // The category flag is written only when the extra is present, so an absent
                    // extra leaves the view model's value untouched rather than forcing false.
                    if (intent.hasExtra("DEEPLINK_TO_SHOW_CATEGORY")) {
                        viewModel.setShowCategory(intent.getBooleanExtra("DEEPLINK_TO_SHOW_CATEGORY", false))
                    }

                    // When no details extra yielded a tab, this falls back to the same two-tab
                    // default order used by "SCREEN_MATERIAL".
                    if (viewModel.getFirstTab() == null && viewModel.getSecondTab() == null && viewModel.getThirdTab() == null) {
                        viewModel.setFirstTab(StudyMaterialTabModel("studyMaterial", "STUDY MATERIAL"))
                        viewModel.setSecondTab(StudyMaterialTabModel("video", "video".uppercase()))
                    }
                }

                else -> {
                    this.finish()
                }
            }
        }
    }

    fun initialize() {
        // Observers are registered before the toolbar and pager are built from the view model
        // state that `handleDeeplink` prepared.
        observeViewModel()
        setupToolbar()
        setupViewPager()
    }

    fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        // Calling `setSupportActionBar` again also invalidates the options menu. That is how
        // `onActivityResult`, by calling `setupToolbar`, refreshes both the title and the filter
        // icon.
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = viewModel.getToolbarTitle()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun setupViewPager() {
        pagerAdapter = BatchDetailsPagerAdapter(supportFragmentManager)
        // Tabs are collected in first, second, third order, skipping null slots. For example, if
        // only the first and third are set, the pager gets two pages.
        var allTabs = arrayListOf<StudyMaterialTabModel>()
        viewModel.getFirstTab()?.let {
            allTabs.add(it)
        }
        viewModel.getSecondTab()?.let {
            allTabs.add(it)
        }
        viewModel.getThirdTab()?.let {
            allTabs.add(it)
        }

        for (tab in allTabs) {
            // The adapter position for the tab key is used to look up a fragment already held by
            // the fragment manager for this pager, and a new one is built only when none is found.
            val pagerPos = pagerAdapter.getPosition(tab.key)
            var fragment = BatchDetailsPagerAdapter.findFragment(
                supportFragmentManager, binding.viewPager.id, pagerPos
            )
            when(tab.key) {
                "studyMaterial" -> {
                    if (null == fragment) {
                        studyMaterialFragment = StudyMaterialFragment.newFilterInstance(viewModel.isBatchVideoUploadEnabled())
                        fragment = studyMaterialFragment
                    }
                }

                "video" -> {
                    if (null == fragment) {
                        resourcesFragment = ResourcesFragment.newInstance(null, null, true, 0, viewModel.isBatchVideoUploadEnabled())
                        fragment = resourcesFragment
                    }
                }

                "test" -> {
                    if (null == fragment) {
                        freeTestFragment = FreeTestFragment.create(null, viewModel.isBatchVideoUploadEnabled())
                        fragment = freeTestFragment
                    }
                }
            }
            // A key other than "studyMaterial", "video" or "test" adds whatever `findFragment`
            // returned for it.
            pagerAdapter.addFragment(fragment, tab.label)
        }

        binding.viewPager.adapter = pagerAdapter
        // The limit equals the page count, so every page stays alive while switching tabs. For
        // example, two tabs give a limit of 2.
        binding.viewPager.offscreenPageLimit = pagerAdapter.count
        binding.tabLayout.setupWithViewPager(binding.viewPager)

        // Set up a listener to detect when a tab is selected
        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int, positionOffset: Float, positionOffsetPixels: Int
            ) {
                // No action required
            }

            override fun onPageSelected(position: Int) {
                // ViewPager page has been selected
                val currentFragment = pagerAdapter.getItem(position) as BaseFragment
                if (!currentFragment.isDataLoaded()) {
                    currentFragment.loadData()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                // No action required
            }
        })
    }

    fun observeViewModel() {
        // Both streams follow the same pattern: loading shows the spinner, and success or error
        // hides it. On success, null data only hides the spinner.
        viewModel.getStatusLiveData().observe(this) {
            when(it.status) {
                ResourceStatus.LOADING -> {
                    showLoading()
                }

                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    it.data?.let {
                        handleResourceStatus(it)
                    }
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                }

                else -> {}
            }
        }

        // Every successful tag list, via `applySelectedItems`, merges the selection and then opens
        // the tag selector.
        viewModel.getVideoListLiveData().observe(this) {
            when(it.status) {
                ResourceStatus.LOADING -> {
                    showLoading()
                }

                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    it.data?.let {
                        applySelectedItems(it)
                    }
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                }

                else -> {}
            }
        }
    }

    fun handleResourceStatus(resourceStatus: ResourceStatusResponseModel) {
        // Example: if `videoStatus` equals `TriState.YES.value` and `youtubeKey` is non-empty,
        // this navigates to a "UTIL_VIDEO" deeplink carrying the key, the `YOUTUBE_HTML` type and
        // "false". An active video with an empty key returns without doing anything.
        val isVideoActive = resourceStatus.resourceStatusData
            .videoStatus == AppConstants.TriState.YES.value
        if (isVideoActive) {
            val youtubeKey = resourceStatus.youtubeKey
            if (!TextUtils.isEmpty(youtubeKey)) {
                val dl = DeeplinkModel()
                dl.screen = "UTIL_VIDEO"
                dl.paramOne = youtubeKey
                dl.paramTwo = CurrencyFormatter.ResourceType.YOUTUBE_HTML.type
                dl.paramThree = false.toString()
                DeeplinkNavigator.navigateTo(this, dl, null)
            }
            return
        }

        // An inactive resource shows the server message, or the
        // `inactive_resource_fallback_message` string when that message is empty.
        if (!TextUtils.isEmpty(resourceStatus.message)) {
            showMessage(resourceStatus.message)
        } else {
            showMessage(R.string.inactive_resource_fallback_message)
        }
    }

    fun openTagSelector() {
        // Request code 1234 must match the check in `onActivityResult`. The current selection is
        // passed in so the selector can show it, with its add option turned off.
        startActivityForResult(Intent(this, SelectTagsActivity::class.java)
            .putParcelableArrayListExtra("param_selectable_list", viewModel.getSelectedItems())
            .putExtra("PARAM_SHOW_ADD_OPTION", false), 1234)
    }

    fun hasSelectedFilter(): Boolean {
        // A null selection list counts as no filter.
        return viewModel.getSelectedItems()?.any { it.isSelected } == true
    }

    fun applySelectedItems(videoTag: ArrayList<NameId>) {
        mergeSelection(videoTag)
        openTagSelector()
    }

    /**
     * Keys the new tags by id, so a duplicate id keeps the last one. It then marks as selected
     * each previously selected id that still appears. Previous selections missing from the new
     * list are dropped, and the `NameId` objects from `clickedTagList` are changed in place.
     * Because `SparseArray` keeps keys sorted, output is ordered by id. Example: new ids [5, 2]
     * with old selected [2, 9] give [2 selected, 5], and 9 disappears.
     */
    fun mergeSelection(clickedTagList: ArrayList<NameId>) {

        val sparseIDVideoTag = SparseArray<NameId>()
        clickedTagList.forEach {
            sparseIDVideoTag.put(it.id, it)
        }

        viewModel.getSelectedItems()?.forEach {
            if (it.isSelected) {
                val temp = sparseIDVideoTag[it.id, null]
                temp?.setIsSelected(true)
            }
        }

        val finalData = ArrayList<NameId>()
        for (i in 0 until sparseIDVideoTag.size()) {
            finalData.add(sparseIDVideoTag.valueAt(i))
        }

        viewModel.setSelectedItems(finalData)

    }

    /**
     * Only a fragment that is created here, added and the pager's current page gets loaded, and only once.
     */
    override fun onReady() {
        // Each fragment is checked independently, so any created, added fragment with a visible
        // menu that has not loaded yet gets `loadData` in the same call.
        if (this::resourcesFragment.isInitialized && resourcesFragment.isAdded && resourcesFragment.isMenuVisible) {
            if (!resourcesFragment.isDataLoaded()) {
                resourcesFragment.loadData()
            }
        }

        if (this::studyMaterialFragment.isInitialized && studyMaterialFragment.isAdded && studyMaterialFragment.isMenuVisible) {
            if (!studyMaterialFragment.isDataLoaded()) {
                studyMaterialFragment.loadData()
            }
        }

        if (this::freeTestFragment.isInitialized && freeTestFragment.isAdded && freeTestFragment.isMenuVisible) {
            if (!freeTestFragment.isDataLoaded()) {
                freeTestFragment.loadData()
            }
        }
    }

    override fun onFilterApplied(isApplied: Boolean) {
        // No action required
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled selector or another request code leaves the selection unchanged. A null
        // `data` stores a null selection.
        if (requestCode == 1234
            && resultCode == Activity.RESULT_OK) {
            val selectedItems = data?.getParcelableArrayListExtra<NameId>("PARAM_ITEMS")
            viewModel.setSelectedItems(selectedItems)
            setupToolbar()

            // Only the study material and resources fragments receive the new tags and reload.
            // `freeTestFragment` is not updated here.
            if (this::studyMaterialFragment.isInitialized && studyMaterialFragment.isAdded) {
                viewModel.getSelectedItems()?.let { studyMaterialFragment.updateSelectedTags(it) }
                studyMaterialFragment.onRetryRequested()
            }

            if (this::resourcesFragment.isInitialized && resourcesFragment.isAdded) {
                viewModel.getSelectedItems()?.let { resourcesFragment.setSelectedTags(it) }
                resourcesFragment.refreshList()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The filter item exists only when batch video upload is enabled. Its title is blanked and
        // its icon reflects `hasSelectedFilter`. Returns true even when nothing was inflated.
        if (viewModel.isBatchVideoUploadEnabled()) {
            menuInflater.inflate(R.menu.menu_single_option, menu)
            val optionMenuItem = menu.findItem(R.id.option_1)
            optionMenuItem.title = ""
            if (hasSelectedFilter()) {
                optionMenuItem.icon = ContextCompat.getDrawable(
                    this, R.drawable.ic_filter_red_dot_color_white_22dp
                )
            } else {
                optionMenuItem.icon = ContextCompat.getDrawable(
                    this, R.drawable.ic_filter_color_white_20dp
                )
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        // `option_1` is the filter item inflated in `onCreateOptionsMenu`, and the click is
        // delegated to the view model.
        if (item.itemId == R.id.option_1) {
            viewModel.onFilterClicked()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Always reports true for this screen.
     */
    override fun canEditBatch(): Boolean {
        return true
    }
}
