/*
 * Shows a student the details of one batch in a tabbed pager, with a header of batch, subject and
 * course names. onCreate reads the batch code from the intent, injects and attaches the presenter,
 * and asks it for the batch. onBatchDetailsLoaded stores the batch and requests the tab order, and
 * onTabsOrderReceived builds the whole UI through initViews. The tabs follow either a built-in
 * list or the server's sorted order after a fixed overview tab. An optional "param_open_tab" extra
 * selects a starting tab, and for the videos tab it also fetches a resource's status, which
 * onResourceStatusLoaded turns into a video deeplink or a message.
 */
package co.valmera.app.ui.student.batchdetails

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import co.valmera.app.ui.adapters.BatchDetailsPagerAdapter
import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.list.ResourceStatusResponseModel
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.days.Day
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.common.freeresources.studymaterial.StudyMaterialFragment
import co.valmera.app.ui.common.liveStream.LiveStreamContentFragment
import co.valmera.app.ui.student.attendance.StudentAttendanceFragment
import co.valmera.app.ui.tutor.batchTimings.BatchTimingActivity
import co.valmera.app.ui.tutor.batchdetails.announcements.history.AnnouncementHistoryFragment
import co.valmera.app.ui.tutor.batchdetails.announcements.view.AnnouncementPreviewActivity
import co.valmera.app.ui.tutor.batchdetails.homework.HomeworkFragment
import co.valmera.app.ui.tutor.batchdetails.overview.OverviewFragment
import co.valmera.app.ui.tutor.batchdetails.resources.ResourcesFragment
import co.valmera.app.ui.tutor.batchdetails.tests.BatchDetailsTestsFragment
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.CurrencyFormatter.ResourceType
import co.valmera.app.utils.extensions.decode
import co.valmera.app.utils.extensions.isTrue
import co.valmera.app.utils.extensions.isEncoded
import co.valmera.app.utils.extensions.isGreaterThan
import co.valmera.app.utils.extensions.isNotEmpty
import co.valmera.app.utils.extensions.isZero
import co.valmera.app.databinding.ActivityStudentBatchDetailsBinding
import co.valmera.app.utils.DeeplinkNavigator
import javax.inject.Inject

/**
 * Implements each hosted fragment's listener interface so those fragments can call back into this
 * screen. Many of these callbacks are empty here because they have no student-side behaviour.
 */
class StudentBatchDetailsActivity : BaseActivity(), BatchDetailsView, OverviewFragment.OverviewListener,
    AnnouncementHistoryFragment.AnnouncementHistoryListener,
    BatchDetailsTestsFragment.FragmentInteractionListener,
    ResourcesFragment.Listener,
    StudyMaterialFragment.OnFragmentInteractionListener,
    HomeworkFragment.HomeworkListener, StudentAttendanceFragment.AttendanceListener {

    /**
     * Taken from the "PARAM_BATCH_CODE" extra, then used for the details fetch and for the
     * resource status fetch in setupTabs.
     */
    private var batchCode: String? = null
    /**
     * Kept as a field because loadData uses it to start the overview's lazy load.
     */
    private var overviewFragment: OverviewFragment? = null
    /**
     * Kept as a field so openAnnouncementsTab and onActivityResult can reach the announcements tab
     * after it is built.
     */
    private var announcementFragment: AnnouncementHistoryFragment? = null
    private var studyMaterialFragment: StudyMaterialFragment? = null
    /**
     * Injected in initPresenter, which only runs when the batch code extra is present.
     */
    @Inject
    lateinit var presenter: BatchDetailsPresenter<BatchDetailsView>
    /**
     * Assigned only in setupTabs. Until then it is uninitialized, which is why scheduleOpenTab
     * checks isInitialized.
     */
    lateinit var pagerAdapter: BatchDetailsPagerAdapter
    lateinit var binding: ActivityStudentBatchDetailsBinding
    /**
     * Holds the flag passed to setArchived. isArchived and getArchived both return it.
     */
    private var loading = false
    private var batch: BatchList? = null
    private var timings: ArrayList<Timing>? = null
    /**
     * Matched in scheduleOpenTab against fragment tags, class names, position strings or tab
     * titles.
     */
    private var openTab: String? = null
    /**
     * Rewritten on every page change, so it is true only while the homework page is current.
     */
    private var homeworkSelected = false
    /**
     * Stays null unless the server returns a non-empty tab list. While it is null or empty,
     * setupTabs uses the built-in tab layout.
     */
    private var tabsOrderSettings: BatchTabsOrderSettings? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStudentBatchDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val extras = intent;
        // Without a batch code the screen shows a toast and finishes before the presenter is
        // injected.
        if (extras?.getStringExtra("PARAM_BATCH_CODE") != null) {
            batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
            if (intent.hasExtra("param_open_tab") && intent.getStringExtra("param_open_tab") != null) {
                openTab = intent.getStringExtra("param_open_tab")
            }
            // Must run before any presenter call, since presenter is a lateinit field filled by
            // injection.
            initPresenter()
            batchCode?.let {
                // When permission is required but not held, nothing is fetched, so initViews is
                // never reached and no tabs are built.
                if (presenter.requiresPermission()) {
                    if (presenter.hasPermission()) {
                        presenter.fetchBatchDetails(it)
                    }
                } else {
                    presenter.fetchBatchDetails(it)
                }
            }
        } else {
            showToast(R.string.error_in_displaying_batch)
            finish()
        }
    }

    override fun onDestroy() {
        // The guard is needed because the missing-extra path in onCreate finishes without ever
        // injecting the presenter.
        if (this::presenter.isInitialized) {
            presenter.onDetach()
        }
        super.onDestroy()
    }

    private fun initPresenter() {
        getActivityComponent().inject(this)
        // Attaching the view lets the presenter call back methods such as onBatchDetailsLoaded and
        // onTabsOrderReceived.
        presenter.attachView(this)
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        binding.backButton.setOnClickListener {
            // Goes through onBackPressed so the toolbar back button also returns RESULT_OK via
            // finishWithResult.
            onBackPressed()
        }
    }

    @SuppressLint("RestrictedApi")
    private fun initViews() {
        binding.progress.visibility = View.INVISIBLE
        binding.fab.visibility = View.GONE
        setupToolbar()
        setupTabs()
        setBatchHeader()
    }

    private fun setupTabs() {
        // Titles and fragments are added in pairs, each addTitle before its addFragment, so a
        // tab's title index and fragment index match. getTabPosition is called right after
        // addTitle, so it resolves the index just added.
        pagerAdapter = BatchDetailsPagerAdapter(supportFragmentManager)
        // A null settings object gives a null size, which is not treated as greater than 0. So
        // null settings and an empty tab list both select this default branch, and for example
        // three configured tabs select the else branch.
        if (!tabsOrderSettings?.data?.tabs?.size.isGreaterThan(0)) {
            pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_overview))
            pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_attendance))
            pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_homework))
            pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_announcements))
            pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_tests))
            // With resources disabled, every later tab shifts one place left. For example, study
            // material moves from index 6 to index 5.
            if (presenter.isResourcesEnabled()) {
                pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_resources))
            }
            pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_study_material))
            pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_live))

            // Each tab first looks for a fragment the FragmentManager already holds at this pager
            // position, for example after the activity is recreated. A new one is created only
            // when that lookup returns nothing of the expected type.
            overviewFragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, pagerAdapter.getTabPosition(getString(R.string.view_pager_batch_details_overview))) as? OverviewFragment
            if (overviewFragment == null) {
                overviewFragment = OverviewFragment.newInstance(batch, null)
            }
            pagerAdapter.addFragment(overviewFragment)

            var attendanceFragment: StudentAttendanceFragment? = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, pagerAdapter.getTabPosition(getString(R.string.view_pager_batch_details_attendance))) as? StudentAttendanceFragment
            if (attendanceFragment == null) {
                // If batch is null this yields null, and the null is still passed to addFragment,
                // so there is one add per title.
                attendanceFragment = batch?.let { StudentAttendanceFragment.newInstance(it.batchCode, it.batchId, null) }
                // The listener is set only on a newly created fragment. A fragment found in the
                // FragmentManager is added without this call.
                attendanceFragment?.setListener(this)
            }
            pagerAdapter.addFragment(attendanceFragment)

            var homeworkFragment: HomeworkFragment? = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, pagerAdapter.getTabPosition(getString(R.string.view_pager_batch_details_homework))) as? HomeworkFragment
            if (homeworkFragment == null) {
                homeworkFragment = batch?.let { HomeworkFragment.newInstance(it.batchCode, it.name, it.batchId, -1, null) }
            }
            pagerAdapter.addFragment(homeworkFragment)

            announcementFragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, pagerAdapter.getTabPosition(getString(R.string.view_pager_batch_details_announcements))) as? AnnouncementHistoryFragment
            if (announcementFragment == null) {
                announcementFragment =
                    batch?.let { AnnouncementHistoryFragment.newInstance(it.batchCode,
                        it.batchId,it.ownerId,null,null) }
            }
            pagerAdapter.addFragment(announcementFragment)

            // getTestFragment does the same lookup under the default tests title.
            var testsFragment: BatchDetailsTestsFragment? =
                getTestFragment()
            if (testsFragment == null) {
                testsFragment = BatchDetailsTestsFragment.newInstance(batch,null)
            }
            pagerAdapter.addFragment(testsFragment)

            if (presenter.isResourcesEnabled()) {
                var resourceFragment: ResourcesFragment? =
                    BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, pagerAdapter.getTabPosition(getString(R.string.view_pager_batch_details_resources))) as? ResourcesFragment
                if (resourceFragment == null) {
                    resourceFragment = ResourcesFragment.newInstance(batch, null, false, 0)
                }
                pagerAdapter.addFragment(resourceFragment)
            }

            studyMaterialFragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, pagerAdapter.getTabPosition(getString(R.string.view_pager_batch_details_study_material))) as? StudyMaterialFragment
            if (studyMaterialFragment == null) {
                studyMaterialFragment = StudyMaterialFragment.newInstance(batch, null, false, 0)
            }
            pagerAdapter.addFragment(studyMaterialFragment)

            var liveFragment =
                BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, pagerAdapter.getTabPosition(getString(R.string.view_pager_batch_details_live)))
                        as? LiveStreamContentFragment
            if (liveFragment == null) {
                liveFragment = batch?.let {
                    LiveStreamContentFragment.newInstance(
                        it.batchId,
                        AppConstants.ScopeLevel.BATCH.value
                    )
                }
            }
            pagerAdapter.addFragment(liveFragment)
        } else {
            // The overview tab always comes first, the remaining tabs follow the configured order
            pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_overview))
            overviewFragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, pagerAdapter.getTabPosition(getString(R.string.view_pager_batch_details_overview))) as? OverviewFragment
            if (overviewFragment == null) {
                overviewFragment = OverviewFragment.newInstance(batch, null)
            }
            pagerAdapter.addFragment(overviewFragment)

            // The list was already sorted by order in onTabsOrderReceived. Tabs with isActive 0
            // are skipped before their tabId is read.
            tabsOrderSettings?.data?.tabs?.forEach {
                if(it.isActive == 0) {
                    return@forEach
                }
                when(it.tabId) {
                    AppConstants.BatchTab.VIDEOS.value -> {
                        // The videos tab also needs resources to be enabled in the presenter. An
                        // active entry is dropped entirely when they are not.
                        if(presenter.isResourcesEnabled()) {
                            // The title is the server's label, so the lookup just below uses
                            // it.label rather than a string resource.
                            pagerAdapter.addTitle(it.label)
                            var resourceFragment: ResourcesFragment? =
                                BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, pagerAdapter.getTabPosition(it.label)) as? ResourcesFragment
                            if (resourceFragment == null) {
                                resourceFragment = ResourcesFragment.newInstance(batch, null, false, 0)
                            }
                            pagerAdapter.addFragment(resourceFragment)
                        }
                    }
                    AppConstants.BatchTab.LIVE_VIDEOS.value -> {
                        // Added unconditionally whenever the entry is active, unlike the videos
                        // tab.
                        pagerAdapter.addTitle(it.label)
                        var liveFragment =
                            BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, pagerAdapter.getTabPosition(it.label))
                                    as? LiveStreamContentFragment
                        if (liveFragment == null) {
                            liveFragment = batch?.let {
                                LiveStreamContentFragment.newInstance(
                                    it.batchId,
                                    AppConstants.ScopeLevel.BATCH.value
                                )
                            }
                        }
                        pagerAdapter.addFragment(liveFragment)
                    }
                    AppConstants.BatchTab.ASSIGNMENTS.value -> {
                        pagerAdapter.addTitle(it.label)
                        var homeworkFragment: HomeworkFragment? =
                            BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, pagerAdapter.getTabPosition(it.label)) as? HomeworkFragment
                        if (homeworkFragment == null) {
                            homeworkFragment = batch?.let { HomeworkFragment.newInstance(it.batchCode, it.name, it.batchId, -1, null) }
                        }
                        pagerAdapter.addFragment(homeworkFragment)
                    }
                    AppConstants.BatchTab.STUDY_MATERIAL.value -> {
                        pagerAdapter.addTitle(it.label)
                        studyMaterialFragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, pagerAdapter.getTabPosition(it.label)) as? StudyMaterialFragment
                        if (studyMaterialFragment == null) {
                            studyMaterialFragment = StudyMaterialFragment.newInstance(batch, null, false, 0)
                        }
                        pagerAdapter.addFragment(studyMaterialFragment)
                    }
                    AppConstants.BatchTab.ANNOUNCEMENTS.value -> {
                        pagerAdapter.addTitle(it.label)
                        announcementFragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, pagerAdapter.getTabPosition(it.label)) as? AnnouncementHistoryFragment
                        if (announcementFragment == null) {
                            announcementFragment =
                                batch?.let { AnnouncementHistoryFragment.newInstance(it.batchCode,
                                    it.batchId,it.ownerId,null,null) }
                        }
                        pagerAdapter.addFragment(announcementFragment)
                    }
                    AppConstants.BatchTab.TESTS.value -> {
                        pagerAdapter.addTitle(it.label)
                        var testsFragment: BatchDetailsTestsFragment? =
                            BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, pagerAdapter.getTabPosition(it.label)) as? BatchDetailsTestsFragment
                        if (testsFragment == null) {
                            testsFragment = BatchDetailsTestsFragment.newInstance(batch,null)
                        }
                        pagerAdapter.addFragment(testsFragment)
                    }
                    AppConstants.BatchTab.ATTENDANCE.value -> {
                        pagerAdapter.addTitle(it.label)
                        var attendanceFragment: StudentAttendanceFragment? = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, pagerAdapter.getTabPosition(it.label)) as? StudentAttendanceFragment
                        if (attendanceFragment == null) {
                            attendanceFragment = batch?.let { StudentAttendanceFragment.newInstance(it.batchCode, it.batchId, null) }
                            attendanceFragment?.setListener(this)
                        }
                        pagerAdapter.addFragment(attendanceFragment)
                    }
                    else -> {
                        return@forEach
                    }
                }
            }
        }

        binding.viewPager.adapter = pagerAdapter
        // Setting the limit to the page count keeps every tab's fragment alive while switching
        // pages.
        binding.viewPager.offscreenPageLimit = pagerAdapter.count
        // The tab strip takes its labels from the adapter's titles.
        binding.tabLayout.setupWithViewPager(binding.viewPager)
        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // The cast requires every page fragment to extend BaseFragment. A page loads its
                // data lazily, only the first time it is selected without data.
                val baseFragment = pagerAdapter.getItem(position) as BaseFragment
                if (!baseFragment.isDataLoaded()) {
                    baseFragment.onTabSelected()
                }
                // Recomputed on every selection, so leaving the homework tab resets the flag read
                // by isHomeworkSelected.
                setHomeworkTabSelected(baseFragment is HomeworkFragment)
            }
        })
        openTab?.let {
            // For parent users a "VIDEOS" open-tab request ends setup here, with no tab switch and
            // no resource status fetch.
            if ("VIDEOS".equals(it, ignoreCase = true) && presenter.getDataManager().getUserType() == AppConstants.UserRole.PARENT.value) {
                return
            }
            // Posted to the pager, so the tab switch runs after the adapter is attached. The
            // deeplink handling below runs first, synchronously.
            scheduleOpenTab()
            if ("VIDEOS".equals(it, ignoreCase = true)) {
                // "PARAM_THREE" carries the resource id. It is decoded only when isEncoded reports
                // it as encoded, and otherwise used as is.
                var deeplinkId = intent.getStringExtra("PARAM_THREE")

                deeplinkId?.let { id ->
                    deeplinkId = if (id.isEncoded()) {
                        id.decode()
                    } else id
                    // Shows an error instead of fetching when the decoded id is empty or no batch
                    // code was received.
                    if (deeplinkId.isNullOrEmpty() || batchCode.isNullOrEmpty()) {
                        showError(R.string.invalid_link_message)
                    } else {
                        // The response comes back through onResourceStatusLoaded.
                        batchCode?.apply { presenter.fetchResourceStatus(deeplinkId!!, this) }
                    }
                }
            }
        }
    }

    private fun setBatchHeader() {

        // With a null batch the name, subject and course views all receive null text.
        val batchName = batch?.name?.trim()
        binding.batchName.text = batchName
        binding.subjectName.text = batch?.subjectName
        binding.courseName.text = batch?.courseName

    }

    private fun scheduleOpenTab() {
        // Does nothing if called before setupTabs has created the adapter.
        if(this::pagerAdapter.isInitialized){
            this@StudentBatchDetailsActivity.binding.viewPager.post {
                when (openTab) {
                    // Known fragment tags and class names map to their default tab titles. Titles
                    // from a server-configured order may differ from these strings.
                    OverviewFragment.TAG -> {
                        binding.viewPager.currentItem = pagerAdapter.getTabPosition(getString(R.string.view_pager_batch_details_overview))
                    }
                    StudentAttendanceFragment.TAG -> {
                        binding.viewPager.currentItem = pagerAdapter.getTabPosition(getString(R.string.view_pager_batch_details_attendance))
                    }
                    "AnnouncementHistoryFragment" -> {
                        binding.viewPager.currentItem = pagerAdapter.getTabPosition(getString(R.string.view_pager_batch_details_announcements))
                    }
                    "BatchDetailsTestsFragment" -> {
                        binding.viewPager.currentItem = pagerAdapter.getTabPosition(getString(R.string.view_pager_batch_details_tests))
                    }
                    "ResourcesFragment" -> {
                        binding.viewPager.currentItem = pagerAdapter.getTabPosition(getString(R.string.view_pager_batch_details_resources))
                    }
                    "HomeworkFragment" -> {
                        binding.viewPager.currentItem = pagerAdapter.getTabPosition(getString(R.string.view_pager_batch_details_homework))
                    }
                    // These two branches match when openTab holds the tab's index as a decimal
                    // string. For example, "6" opens study material when that tab sits at index 6.
                    pagerAdapter.getTabPosition(getString(R.string.view_pager_batch_details_study_material)).toString() -> {
                        binding.viewPager.currentItem = pagerAdapter.getTabPosition(getString(R.string.view_pager_batch_details_study_material))
                    }
                    pagerAdapter.getTabPosition(getString(R.string.view_pager_batch_details_live)).toString() -> {
                        binding.viewPager.currentItem = pagerAdapter.getTabPosition(getString(R.string.view_pager_batch_details_live))
                    }
                    else -> {
                        // Falls back to a title lookup with the uppercased value, so "videos" is
                        // looked up as "VIDEOS". Index 0 is never selected here, since the pager
                        // already starts on it, and the count check rejects out-of-range results.
                        val tabIndex = pagerAdapter.getTabPosition(openTab?.uppercase())
                        if (!tabIndex.isZero() && tabIndex < pagerAdapter.count) {
                            binding.viewPager.currentItem = tabIndex
                        }
                    }
                }
            }
        }
    }

    private fun setHomeworkTabSelected(selected: Boolean) {
        homeworkSelected = selected
    }

    /**
     * Backed by the flag that the page change listener rewrites on each selection.
     */
    override fun isHomeworkSelected(): Boolean {
        return homeworkSelected
    }

    override fun openBatchEdit() {}

    /**
     * The views are not built yet at this point. The tab order request comes first, so fragments
     * created later in setupTabs receive this loaded batch.
     */
    override fun onBatchDetailsLoaded(batch: BatchList) {
        this.batch = batch
        // Copied from the batch when it loads.
        this.timings = batch.timings
        this.batch?.let { presenter.fetchTabsOrder(it.batchCode) }
    }

    override fun setFabVisible(visible: Boolean) {}

    override fun setShowRequests(showRequests: Boolean) {}

    override fun canEditBatch(): Boolean {
        return true
    }

    override fun setTimings(timings: ArrayList<Day>?, addTiming: Boolean) {}

    override fun setArchived(isAttached: Boolean) {
        // The flag is stored in loading, which isArchived and getArchived return.
        loading = isAttached
    }

    /**
     * Starts the overview's load only if its data is not loaded yet, matching the lazy rule used
     * on page selection.
     */
    override fun loadData() {
        overviewFragment?.let {
            if (!it.isDataLoaded()) {
                it.onTabSelected()
            }
        }
    }

    override fun isArchived(): Boolean {
        return loading
    }

    override fun openBatchTimings() {
        val intent = Intent(this@StudentBatchDetailsActivity, BatchTimingActivity::class.java)
        // Batch extras are added only once the batch has loaded. "PARAM_IS_STUDENT" is sent as
        // true in every case.
        batch?.let {
            intent.putExtra("PARAM_BATCH_CODE", it.batchCode)
            intent.putExtra("PARAM_COURSE_ID", it.courseId)
            intent.putExtra("PARAM_BATCH_ID", it.batchId)
        }
        intent.putExtra("PARAM_IS_STUDENT", true)
        // No branch of onActivityResult matches this request code, so the result is ignored.
        startActivityForResult(intent, 9433)
    }

    override fun showFaculty() {}

    override fun getBatch(): BatchList? = batch

    override fun getArchived(): Boolean = isArchived()

    override fun setCanEdit(canEdit: Boolean) {}

    override fun setRefreshing(refreshing: Boolean) {}

    override fun onDataLoaded() {}

    override fun getOrganizationDetails() = presenter.organizationDetails

    override fun getBatchCode(): String {
        return batch?.createdDate ?: ""
    }

    fun openAnnouncementsTab() {
        // Needs the announcements fragment to exist. The position is resolved through the default
        // announcements title.
        if (announcementFragment != null) {
            binding.viewPager.currentItem = pagerAdapter.getTabPosition(getString(R.string.view_pager_batch_details_announcements))
        }
    }

    override fun openAttendance() {}

    override fun onFilterApplied(tab: Boolean) {}

    override fun openAddStudents() {}

    override fun onBackPressed() {
        // Back always finishes with RESULT_OK and an empty intent.
        finishWithResult()
    }

    override fun onLoadRequested() {}

    private fun finishWithResult() {
        val data = Intent()
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun requestAction(position: Int, isQuestion: Boolean) {}

    override fun onAnnouncementClicked(item: NoticeHistoryItem) {
        val intent = Intent(this@StudentBatchDetailsActivity, AnnouncementPreviewActivity::class.java)
        // The notice is passed as a parcelable extra, with the batch code and id added only when
        // the batch has loaded.
        intent.putExtra("param_notice_item", item)
        batch?.let {
            intent.putExtra("PARAM_BATCH_CODE", it.batchCode)
            intent.putExtra("PARAM_BATCH_ID", it.batchId)
        }
        // Request code 765 is the one onActivityResult reacts to.
        startActivityForResult(intent, 765)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For this request, result 767 tells the announcements tab an item was deleted and 768
        // that one was edited. Any other result is ignored.
        if (requestCode == 765) {
            if (resultCode == 767) {
                data?.let {
                    val noticeHistoryItem = it.getParcelableExtra<NoticeHistoryItem>("param_notice_item")
                }
                announcementFragment?.onAnnouncementDeleted()
            } else if (resultCode == 768) {
                data?.let {
                    val noticeHistoryItem = it.getParcelableExtra<NoticeHistoryItem>("param_notice_item")
                }
                announcementFragment?.onAnnouncementEdited()
            }
        }
    }

    private fun sortTabsOrder(
        x: BatchTabsOrderSettings.BatchTabsBaseModel.BatchTabsModel,
        y: BatchTabsOrderSettings.BatchTabsBaseModel.BatchTabsModel
    ): Int {
        // Sorts ascending by order, so orders 3 and 1 give 2 and the tab with order 1 comes first.
        // Every tab needs a non-null order, or this throws inside the sort, which
        // onTabsOrderReceived catches.
        return x.order!! - y.order!!
    }

    private fun getTestFragment(): BatchDetailsTestsFragment? {
        return BatchDetailsPagerAdapter.findFragment(supportFragmentManager,
            binding.viewPager.id,
            pagerAdapter.getTabPosition(getString(R.string.view_pager_batch_details_tests)))
                as? BatchDetailsTestsFragment
    }

    override fun onTabsOrderReceived(response: BatchTabsOrderSettings) {
        try {
            // Only a non-empty tab list is stored and sorted in place. Otherwise tabsOrderSettings
            // stays null and setupTabs uses the built-in layout.
            response.data.let { data ->
                if(data.tabs?.isNotEmpty()==true) {
                    tabsOrderSettings = response
                    tabsOrderSettings?.data?.tabs?.sortWith { x, y -> sortTabsOrder(x, y) }
                }
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
        // Runs after success, an empty response or a caught exception alike, so the UI is built
        // once the order response arrives.
        initViews()
    }

    override fun onResourceStatusLoaded(response: ResourceStatusResponseModel) {
        // When the video is active and a YouTube key is present, builds a deeplink to the video
        // screen. An active video with an empty key does nothing.
        if (response.resourceStatusData.videoStatus.isTrue()) {
            if (response.youtubeKey.isNotEmpty()) {
                val data = DeeplinkModel().apply {
                    this.screen = "UTIL_VIDEO"
                    this.paramOne = response.youtubeKey
                    this.paramTwo = ResourceType.YOUTUBE_HTML.type
                    this.paramThree = "false"
                }
                DeeplinkNavigator.navigate(this, data, null)
            }
        } else {
            // An inactive video shows the server's message, or the fallback string when the
            // message is null.
            val errorMsg = response.message ?: getString(R.string.inactive_resource_fallback_message)
            showMessage(errorMsg)
        }
    }

    companion object
}
