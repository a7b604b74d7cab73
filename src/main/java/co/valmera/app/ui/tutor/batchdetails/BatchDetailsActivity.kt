/*
 * Shows one batch to a tutor as a row of tab pages, each page a fragment, and routes work between
 * those pages and the screens they open. onCreate reads the batch code, id and wanted tab from the
 * intent and asks BatchDetailsViewModel for the batch. A successful load goes to bindBatch, which
 * asks for the tab-order settings, and a successful settings load runs applyTabSettings and then
 * initViews, which builds the pager. The activity keeps a reference to each page fragment and
 * hands them the batch and co-owner settings, while the fragments call back through the listener
 * interfaces it implements. Screens launched from here answer through onActivityResult, keyed by
 * request code and often by a custom result code, and the affected pages are then refreshed or
 * updated.
 */
package co.valmera.app.ui.tutor.batchdetails

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchCoownerSettingsModel
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.list.ResourceStatusResponseModel
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.days.Day
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.freeresources.studymaterial.StudyMaterialFragment
import co.valmera.app.ui.common.liveStream.LiveStreamContentFragment
import co.valmera.app.ui.tutor.batchTimings.BatchTimingActivity
import co.valmera.app.ui.tutor.batchTimings.batchTimingsWithCalender.BatchTimingsWithCalender
import co.valmera.app.ui.tutor.batchdetails.announcements.history.AnnouncementHistoryFragment
import co.valmera.app.ui.tutor.batchdetails.announcements.view.AnnouncementPreviewActivity
import co.valmera.app.ui.tutor.batchdetails.attendance.TutorAttendanceFragment
import co.valmera.app.ui.tutor.batchdetails.homework.HomeworkFragment
import co.valmera.app.ui.tutor.batchdetails.overview.OverviewFragment
import co.valmera.app.ui.tutor.batchdetails.resources.ResourcesFragment
import co.valmera.app.ui.tutor.batchdetails.settings.BatchSettingsActivity
import co.valmera.app.ui.tutor.batchdetails.students.BatchStudentFragment
import co.valmera.app.ui.tutor.batchdetails.students.RequestedStudentsActivity
import co.valmera.app.ui.tutor.batchdetails.students.StudentsFragment
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.AddStudentsActivity
import co.valmera.app.ui.tutor.batchdetails.tests.BatchDetailsTestsFragment
import co.valmera.app.ui.tutor.createbatch.CreateBatchActivity
import co.valmera.app.ui.tutor.createbatch.batchupdate.UpdateBatchActivity
import co.valmera.app.ui.tutor.upgradepro.UpgradeProTutorFragment
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.CurrencyFormatter
import co.valmera.app.ui.adapters.BatchDetailsPagerAdapter
import co.valmera.app.databinding.ActivityStudentBatchDetailsBinding
import co.valmera.app.ui.common.appSharability.AppSharingDialog
import io.reactivex.disposables.Disposable
import co.valmera.app.events.BatchRefreshEvent
import co.valmera.app.events.StudentsAddedEvent
import co.valmera.app.utils.extensions.isNotEmpty
import co.valmera.app.utils.extensions.isTrue
import co.valmera.app.utils.extensions.isEncoded
import co.valmera.app.utils.extensions.decode
import co.valmera.app.utils.extensions.toVisibility
import co.valmera.app.utils.DeeplinkNavigator
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.ui.common.appSharability.AppSharingListener
import rebus.permissionutils.PermissionEnum
import co.valmera.app.ui.base.Resource
import java.util.Locale

/**
 * Acts as the listener for every page fragment it hosts, so callbacks such as openBatchTimings,
 * setShowRequests or onAnnouncementClicked arrive here and either launch another screen or move
 * the pager to another page. It is also the click listener for the FAB, back and settings views,
 * which onCreate wires up.
 */
class BatchDetailsActivity : BaseActivity(), OverviewFragment.OverviewListener,
    StudentsFragment.StudentsInteractionListener,
    AnnouncementHistoryFragment.AnnouncementHistoryListener, BatchDetailsTestsFragment.FragmentInteractionListener,
    ResourcesFragment.Listener, StudyMaterialFragment.OnFragmentInteractionListener,
    TutorAttendanceFragment.AttendanceListener,
    HomeworkFragment.HomeworkListener, LiveStreamContentFragment.LiveStreamListener,
    View.OnClickListener, AppSharingListener {

    /**
     * Current batch. bindBatch sets it on load, and onBatchRefreshed and the REQUEST_BATCH save
     * result replace it. It is null until the first successful load, and extras built from it
     * before then carry null values.
     */
    private var batch: BatchList? = null
    /**
     * Co-owner permissions, first taken from the loaded batch. applyCoownerSettings writes into
     * this same object, and propagateCoownerSettings passes it to each page.
     */
    private var coownerSettings: BatchCoownerSettings? = null
    /**
     * Tab requested by the caller through PARAM_OPEN_TAB. selectInitialTab matches it after the
     * pager is built, and the value VIDEOS_TAB, compared with case ignored, also starts the video
     * status check.
     */
    private var openTab: String? = null
    /**
     * True while the homework page is the selected page. onPageSelected sets it and
     * isHomeworkSelected reads it.
     */
    private var homeworkSelected: Boolean = false
    /**
     * Page fragments, each assigned by its setup function while the pager is built. A field stays
     * null when its page is not in the tab set or when the data its factory needs is missing, so
     * every use goes through ?.
     */
    private var overviewFragment: OverviewFragment? = null
    private var studentsFragment: BatchStudentFragment? = null
    private var liveFragment: LiveStreamContentFragment? = null
    private var announcementFragment: AnnouncementHistoryFragment? = null
    private var attendanceFragment: TutorAttendanceFragment? = null
    private var testsFragment: BatchDetailsTestsFragment? = null
    private var resourcesFragment: ResourcesFragment? = null
    private var studyMaterialFragment: StudyMaterialFragment? = null
    private var homeworkFragment: HomeworkFragment? = null

    /**
     * Set from PARAM_OPEN_TAB_JOIN. It makes setupViewPager open the join-requests screen once,
     * and it is cleared at that point.
     */
    private var openTabJoin: Boolean = false
    /**
     * Batch id from the intent, 0 when the extra is absent. It is sent to the view model in its
     * string form, for example "0".
     */
    private var batchId: Int? = null
    /**
     * Tab order from the server, sorted by order. It is stored only when it holds at least one
     * tab, so null makes setupViewPager fall back to the default tab set.
     */
    private var tabsSettings: BatchTabsOrderSettings? = null
    /**
     * Archive flag, true only when the batch's isArchived is 1. While it is set, canEditBatch
     * refuses every gated action.
     */
    private var archived: Boolean = false
    /**
     * Last permission list returned by the settings screen. propagateCoownerSettings applies it
     * onto coownerSettings every time it runs.
     */
    private var coownerModels: ArrayList<BatchCoownerSettingsModel>? = null
    private var params: HashMap<String, Any> = HashMap()

    /**
     * Created in onCreate after injection, because viewModelFactory comes from the injected
     * component.
     */
    private lateinit var viewModel: BatchDetailsViewModel
    private lateinit var binding: ActivityStudentBatchDetailsBinding
    /**
     * Event-bus subscription from subscribeToEvents, disposed in onDestroy.
     */
    private var disposable: Disposable? = null
    /**
     * Batch code from the intent; without it onCreate finishes. This value, not batch?.batchCode,
     * is what the tab-settings fetch, the resource check and the join-requests screen receive.
     */
    private var batchCode: String? = null
    /**
     * setupViewPager replaces it with a new adapter on each run. Every lookup of a page index by
     * title goes through it.
     */
    private var pagerAdapter: BatchDetailsPagerAdapter? = null

    /**
     * Launcher for the calendar timing screen. It is registered as a property initializer because
     * the Activity Result API requires registration before the activity reaches STARTED and throws
     * on a later call.
     */
    private val calendarLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onEditResult(result)
    }

    /**
     * Only RESULT_OK reloads the overview page. A cancel or any other code leaves the page as it
     * is.
     */
    private fun onEditResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            overviewFragment?.refreshData()
        }
    }

    /**
     * Registered with LocalBroadcastManager in onCreate for BROADCAST_NOTIFICATION_EVENT and
     * unregistered in onDestroy. Any matching broadcast reloads the announcements page if one
     * exists, and the intent contents are not read.
     */
    private val announcementReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            announcementFragment?.refreshAnnouncements()
        }
    }

    /**
     * Registered for API_CREATE_TUTOR_HW in onCreate. It reloads the homework page when one has
     * been built.
     */
    private val homeworkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (homeworkFragment != null) {
                homeworkFragment?.refreshHomework()
            }
        }
    }

    /**
     * Handles batch loads from fetchBatchDetails. LOADING shows the loader; ERROR hides it and
     * reports the error text; SUCCESS hides it and passes the data to bindBatch, which starts the
     * tab-settings fetch. Other statuses do nothing.
     */
    private fun handleBatchState(resource: Resource<BatchList?>) {
        when (resource.status) {
            ResourceStatus.LOADING -> showLoading()
            ResourceStatus.ERROR -> {
                hideLoading()
                onError(resource.error?.localizedMessage)
            }
            ResourceStatus.SUCCESS -> {
                hideLoading()
                bindBatch(resource.data)
            }
            else -> Unit
        }
    }

    /**
     * Answers checkResourceStatus, which setupViewPager issues when the caller asked for the
     * videos tab and supplied a video id in PARAM_THREE.
     */
    private fun handleResourceStatus(resource: Resource<ResourceStatusResponseModel?>) {
        when (resource.status) {
            ResourceStatus.LOADING -> showLoading()
            ResourceStatus.ERROR -> {
                hideLoading()
                onError(resource.error?.localizedMessage)
            }
            ResourceStatus.SUCCESS -> {
                hideLoading()
                val videoStatus = resource.data?.resourceStatusData?.videoStatus
                // An active video with a non-empty key opens through the deep-link navigator as
                // the in-app video screen. An active video without a key does nothing.
                if (videoStatus.isTrue()) {
                    if (resource.data?.youtubeKey.isNotEmpty()) {
                        val deeplinkModel = DeeplinkModel().apply {
                            screen = "UTIL_VIDEO"
                            paramOne = resource.data?.youtubeKey
                            paramTwo = CurrencyFormatter.ResourceType.YOUTUBE_HTML.type
                            paramThree = "false"
                        }
                        DeeplinkNavigator.navigate(this, deeplinkModel, null)
                    }
                } else {
                    // Otherwise the server's message is shown, or a local fallback string when the
                    // response carries none.
                    val fallbackMessage = resource.data?.message ?: getString(R.string.inactive_resource_fallback_message)
                    showToast(fallbackMessage)
                }
            }
            else -> Unit
        }
    }

    /**
     * Tab-settings loads use the same loader pattern, and a successful response with data goes to
     * applyTabSettings. A success with null data neither stores settings nor builds the pager.
     */
    private fun handleTabSettingsState(resource: Resource<BatchTabsOrderSettings?>) {
        when (resource.status) {
            ResourceStatus.LOADING -> showLoading()
            ResourceStatus.ERROR -> {
                hideLoading()
                onError(resource.error?.localizedMessage)
            }
            ResourceStatus.SUCCESS -> {
                hideLoading()
                resource.data?.let { applyTabSettings(it) }
            }
            else -> Unit
        }
    }

    /**
     * Sorts in ascending order. A tab with order 3 compared with one of order 1 gives 2, so the
     * order-3 tab goes after it. A null order throws NullPointerException from !!, and
     * applyTabSettings catches it.
     */
    private fun compareTabOrder(
        a: BatchTabsOrderSettings.BatchTabsBaseModel.BatchTabsModel,
        b: BatchTabsOrderSettings.BatchTabsBaseModel.BatchTabsModel
    ): Int = a.order!! - b.order!!

    /**
     * The application event bus carries events of any type. Only AppSharingData opens the sharing
     * dialog, with this activity as its listener, and every other event is ignored here.
     */
    private fun showSharingDialog(event: Any?) {
        if (event is AppSharingData) {
            AppSharingDialog.newInstance(this, event, this).show()
        }
    }

    /**
     * Only the message goes into a new Exception, so the logged exception carries this method's
     * type and stack, not those of the original throwable.
     */
    private fun reportError(throwable: Throwable) {
        ErrorLogger.logException(Exception(throwable.message))
    }

    override fun getArchived(): Boolean = archived

    /**
     * True when the owner id is known and the view model says it belongs to the current user, or
     * when the co-owner student-management permission is set. A null owner id counts as not the
     * owner through == true. The result is passed to the live page factory.
     */
    private fun canManageStudents(): Boolean {
        val ownerMatchesUser = batch?.ownerId?.let { viewModel.isBatchOwner(it) } == true
        val hasCoownerPermission = coownerSettings?.studentManagementPermission.isTrue()
        return ownerMatchesUser || hasCoownerPermission
    }

    /**
     * Observes four view-model streams with this activity as lifecycle owner. Callbacks therefore
     * stop at destruction, and each observer receives the latest value when it subscribes.
     */
    private fun observeViewModel() {
        viewModel.batchDetails().observe(this) { handleBatchState(it) }
        viewModel.resourceStatus().observe(this) { handleResourceStatus(it) }
        viewModel.tabsSettings().observe(this) { handleTabSettingsState(it) }
        viewModel.refreshedBatch().observe(this) { onBatchRefreshed(it) }
    }

    override fun getPermissionStatuses(vararg permissions: String): Array<out PermissionEnum> {
        return viewModel.getPermissionEnums(*permissions)
    }

    /**
     * Stores only a non-empty tab list and sorts it in place by order. The assignment comes before
     * the sort, so the settings stay stored if the sort throws, and the exception is printed.
     * initViews runs in every case, so each successful settings response rebuilds the pager.
     */
    private fun applyTabSettings(tabSettings: BatchTabsOrderSettings) {
        try {
            if (tabSettings.data.tabs.size > 0) {
                this.tabsSettings = tabSettings
                tabSettings.data?.tabs?.let { it.sortWith { a, b -> compareTabOrder(a, b) } }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        initViews()
    }

    override fun getOrganizationDetails(): OrganizationDetails? = viewModel.getOrgDetails()

    /**
     * Runs the FAB action of the page now shown, found in the adapter by the pager's current
     * index. The tests page opens its add-students dialog tagged "FAB", and any other page not
     * listed does nothing.
     */
    private fun onFabClick() {
        val selectedFragment = pagerAdapter?.getItem(binding.viewPager.currentItem)
        when (selectedFragment) {
            is AnnouncementHistoryFragment -> announcementFragment?.onFabClick()
            is BatchDetailsTestsFragment -> testsFragment?.showAddStudentsDialog("FAB")
            is ResourcesFragment -> resourcesFragment?.onFabClick()
            is HomeworkFragment -> homeworkFragment?.onFabClick()
        }
    }

    /**
     * Opens the calendar timing screen through calendarLauncher, so its RESULT_OK reloads the
     * overview page.
     */
    private fun openTimingCalendar() {
        val intent = Intent(this@BatchDetailsActivity, BatchTimingsWithCalender::class.java).apply {
            putExtra(Companion.PARAM_BATCH_ID, batch?.batchId)
            putExtra(Companion.PARAM_BATCH_CREATED_DATE, batch?.createdDate)
            putExtra(Companion.PARAM_BATCH_OWNER_NAME, batch?.ownerName)
            putExtra(Companion.PARAM_BATCH_CODE, batch?.batchCode)
            putExtra(Companion.PARAM_BATCH_OWNER_ID, batch?.ownerId)
            // Edit permission for the timing screen. It is 1 for a tutor who is an admin and 1 for
            // the batch owner in either role; otherwise it is the co-owner's batchEditPermission,
            // which can be null. Admin status counts only when isTutor is true, so a non-tutor
            // admin who does not own the batch gets the co-owner value.
            putExtra(
                Companion.PARAM_HAS_EDIT_PERM,
                if (viewModel.isTutor()) {
                    if (viewModel.isAdmin()) {
                        1
                    } else {
                        if (viewModel.isBatchOwner(batch?.ownerId)) {
                            1
                        } else {
                            batch?.batchCoownerSettings?.batchEditPermission
                        }
                    }
                } else {
                    if (viewModel.isBatchOwner(batch?.ownerId)) {
                        1
                    } else {
                        batch?.batchCoownerSettings?.batchEditPermission
                    }
                }
            )
        }
        calendarLauncher.launch(intent)
    }

    /**
     * getArchived and isArchived both read this value.
     */
    override fun setArchived(archived: Boolean) {
        this.archived = archived
    }

    override fun isHomeworkSelected(): Boolean = homeworkSelected

    /**
     * The create screen receives the current batch. Its REQUEST_ADD_BATCH result restarts this
     * screen for the returned batch code.
     */
    private fun openEditBatch() {
        val intent = Intent(this@BatchDetailsActivity, CreateBatchActivity::class.java).apply {
            putExtra(Companion.PARAM_BATCH_DETAILS, batch)
        }
        startActivityForResult(intent, REQUEST_ADD_BATCH)
    }

    /**
     * Applies a loaded batch. A null batch is stored and nothing else happens, so tab settings are
     * not fetched and the pager is not built. canEditBatch is called for its prompts, so an
     * archived batch, or an owner without premium, sees a message or upgrade sheet at once. Tab
     * settings are fetched with the intent's batch code.
     */
    private fun bindBatch(batchList: BatchList?) {
        batch = batchList
        batchList?.let {
            setArchived(it.isArchived == 1)
            canEditBatch()
            params["batchId"] = it.batchId
            params["batchName"] = it.name
            params["batchCode"] = it.batchCode
            coownerSettings = it.batchCoownerSettings
            viewModel.fetchTabsSettings(batchCode)
        }
    }

    /**
     * Listens to the application-wide event bus until onDestroy disposes the subscription. In
     * RxJava an error ends a subscription, so after reportError runs, no further events, sharing
     * requests included, reach this screen.
     */
    private fun subscribeToEvents() {
        disposable = (applicationContext as ValmeraApplication).getEventBus()
            .toObservable()
            .subscribe({ event -> showSharingDialog(event) }, { error -> reportError(error) })
    }

    /**
     * A view-model flag chooses between the calendar timing screen and the list timing screen. The
     * list screen's result comes back as REQUEST_TIMING, which reloads the overview whatever the
     * result code.
     */
    override fun openBatchTimings() {
        if (viewModel.isCalendarTimingsEnabled()) {
            openTimingCalendar()
        } else {
            val intent = Intent(this@BatchDetailsActivity, BatchTimingActivity::class.java).apply {
                putExtra(Companion.PARAM_BATCH_CODE, batch?.batchCode)
                putExtra(Companion.PARAM_BATCH_NAME, batch?.name)
                putExtra(Companion.PARAM_COURSE_ID, batch?.courseId)
                putExtra(Companion.PARAM_BATCH_ID, batch?.batchId)
                putExtra(Companion.PARAM_BATCH_NAME, batch?.name)
                putExtra(Companion.PARAM_BATCH_OWNER_ID, batch?.ownerId)
                putExtra(Companion.PARAM_BATCH_OWNER_UID, batch?.ownerUserId)
                putExtra(Companion.PARAM_BATCH_OWNER_NAME, batch?.ownerName)
                // Same permission rule as in openTimingCalendar.
                putExtra(
                    Companion.PARAM_HAS_EDIT_PERM,
                    if (viewModel.isTutor()) {
                        if (viewModel.isAdmin()) {
                            1
                        } else {
                            if (viewModel.isBatchOwner(batch?.ownerId)) {
                                1
                            } else {
                                batch?.batchCoownerSettings?.batchEditPermission
                            }
                        }
                    } else {
                        if (viewModel.isBatchOwner(batch?.ownerId)) {
                            1
                        } else {
                            batch?.batchCoownerSettings?.batchEditPermission
                        }
                    }
                )
            }
            startActivityForResult(intent, REQUEST_TIMING)
        }
    }

    /**
     * Opens the add-students screen in ADD_STUDENT_REQUEST mode, and openAddStudents reuses this
     * method. Its result is handled under REQUEST_ADD_STUDENT.
     */
    override fun onBackPressedFromStudents() {
        val intent = Intent(this@BatchDetailsActivity, AddStudentsActivity::class.java).apply {
            putExtra(Companion.PARAM_BATCH_ID, batch?.batchId)
            putExtra(Companion.PARAM_BATCH_CODE, batch?.batchCode)
            putExtra(Companion.PARAM_BATCH_NAME, batch?.name)
            putExtra(Companion.PARAM_ADD_TYPE, ADD_STUDENT_REQUEST)
        }
        startActivityForResult(intent, REQUEST_ADD_STUDENT)
    }

    /**
     * Posts the selection to the pager's message queue, so it runs after setupViewPager has
     * attached the adapter and tabs rather than during that same pass.
     */
    private fun postSelectTab() {
        binding.viewPager.post { selectInitialTab() }
    }

    /**
     * Moves the pager to the page named by openTab. A value equal to a fragment TAG or one of the
     * listed names selects that page by its title. Homework, study material and live match on
     * their page index as text: in the default tab set homework is the fourth page, so openTab "3"
     * selects it. Nothing happens until an adapter exists.
     */
    private fun selectInitialTab() {
        val adapter = pagerAdapter ?: return
        when {
            openTab == OverviewFragment.TAG -> binding.viewPager.currentItem =
                adapter.getFragmentKey(getString(R.string.view_pager_batch_details_overview))
            openTab == StudentsFragment.TAG -> binding.viewPager.currentItem =
                adapter.getFragmentKey(getString(R.string.view_pager_batch_details_students))
            openTab == "TutorAttendanceFragment" -> binding.viewPager.currentItem =
                adapter.getFragmentKey(getString(R.string.view_pager_batch_details_attendance))
            openTab == "AnnouncementHistoryFragment" -> binding.viewPager.currentItem =
                adapter.getFragmentKey(getString(R.string.view_pager_batch_details_announcements))
            openTab == "BatchDetailsTestsFragment" -> binding.viewPager.currentItem =
                adapter.getFragmentKey(getString(R.string.view_pager_batch_details_tests))
            openTab == "ResourcesFragment" -> binding.viewPager.currentItem =
                adapter.getFragmentKey(getString(R.string.view_pager_batch_details_resources))
            openTab == adapter.getFragmentKey(getString(R.string.view_pager_batch_details_homework)).toString() ->
                binding.viewPager.currentItem = adapter.getFragmentKey(getString(R.string.view_pager_batch_details_homework))
            openTab == adapter.getFragmentKey(getString(R.string.view_pager_batch_details_study_material)).toString() ->
                binding.viewPager.currentItem = adapter.getFragmentKey(getString(R.string.view_pager_batch_details_study_material))
            openTab == adapter.getFragmentKey(getString(R.string.view_pager_batch_details_live)).toString() ->
                binding.viewPager.currentItem = adapter.getFragmentKey(getString(R.string.view_pager_batch_details_live))
            else -> {
                // Any other value is upper-cased and matched against titles. A result of
                // TriState.INVALID.value, or an index past the last page, leaves the current page
                // selected.
                val index = adapter.getFragmentKey(openTab?.uppercase(Locale.getDefault()))
                if (index != AppConstants.TriState.INVALID.value && index < adapter.count) {
                    binding.viewPager.currentItem = index
                }
            }
        }
    }

    /**
     * Fills the header with the trimmed batch name and always hides the subtitle and edit icon.
     * The role label reads owner when the view model matches the owner id, and the faculty text
     * otherwise.
     */
    private fun updateHeader() {
        val batchName = batch?.name?.trim()
        binding.tvBatchName.text = batchName
        binding.tvBatchSubtitle.visibility = View.GONE
        binding.ivEditBatch.visibility = View.GONE
        if (viewModel.isBatchOwner(batch?.ownerId)) {
            binding.tvRole.text = getString(R.string.owner)
        } else {
            binding.tvRole.text = getString(R.string.activity_attendance_id_tv_faculty_text)
        }
    }

    /**
     * Opens the update screen with the current batch, and openSettings tells it whether it was
     * opened from settings. The answer arrives as REQUEST_BATCH, where a PARAM_SAVE_BATCH result
     * reapplies the batch across the pages.
     */
    override fun requestAction(type: Int, openSettings: Boolean) {
        val intent = Intent(this, UpdateBatchActivity::class.java).apply {
            putExtra(Companion.PARAM_BATCH_DETAILS, batch)
            putExtra(Companion.OPEN_FROM_SETTINGS, openSettings)
        }
        startActivityForResult(intent, REQUEST_BATCH)
    }

    /**
     * Injects fields, viewModelFactory among them. onCreate calls it before creating the view
     * model.
     */
    private fun initDependencies() {
        getActivityComponent().inject(this)
    }

    /**
     * Builds a fresh adapter on every call, and every successful tab-settings response calls this
     * again. Titles and fragments must be added in the same order, because each setup function
     * finds its position with getFragmentKey(title) before adding its fragment.
     */
    private fun setupViewPager() {
        pagerAdapter = BatchDetailsPagerAdapter(supportFragmentManager)
        // With server tabs, overview always comes first, followed by each active tab in sorted
        // order. Each case adds its title and then its fragment, so titles and fragments stay
        // aligned. A tab id that matches no case adds neither.
        tabsSettings?.let { ts ->
            if (ts.data.tabs.size > 0) {
                pagerAdapter?.addTitle(getString(R.string.view_pager_batch_details_overview))
                setupOverviewFragment()
                tabsSettings?.data?.tabs?.forEach { tab ->
                    // Tabs explicitly marked inactive are skipped
                    if (tab.isActive == 0) return@forEach
                    when (tab.tabId) {
                        AppConstants.BatchTab.ATTENDANCE.value -> {
                            pagerAdapter?.addTitle(tab.label)
                            // setupAttendanceTab finds its slot by the server label just added,
                            // not by the fixed attendance string.
                            setupAttendanceTab(tab)
                        }
                        AppConstants.BatchTab.ANNOUNCEMENTS.value -> {
                            pagerAdapter?.addTitle(tab.label)
                            setupAnnouncementsFragment()
                        }
                        AppConstants.BatchTab.STUDENTS.value -> {
                            pagerAdapter?.addTitle(tab.label)
                            setupStudentsFragment()
                        }
                        AppConstants.BatchTab.ASSIGNMENTS.value -> {
                            pagerAdapter?.addTitle(tab.label)
                            setupHomeworkFragment()
                        }
                        AppConstants.BatchTab.TESTS.value -> {
                            pagerAdapter?.addTitle(tab.label)
                            setupTestsFragment()
                        }
                        AppConstants.BatchTab.VIDEOS.value -> {
                            pagerAdapter?.addTitle(tab.label)
                            setupResourcesFragment()
                        }
                        AppConstants.BatchTab.STUDY_MATERIAL.value -> {
                            pagerAdapter?.addTitle(tab.label)
                            setupStudyMaterialTab()
                        }
                        AppConstants.BatchTab.LIVE_VIDEOS.value -> {
                            pagerAdapter?.addTitle(tab.label)
                            setupLiveFragment()
                        }
                    }
                }
            } else {
                addDefaultTabTitles()
            }
        } ?: run {
            addDefaultTabTitles()
        }

        // binding is set in onCreate before any load can finish. This check stops a call without
        // it from touching views, in which case the adapter is built but not attached.
        if (this::binding.isInitialized) {
            binding.apply {
                pagerAdapter?.let {
                    viewPager.adapter = pagerAdapter
                    // A limit equal to the page count keeps every page created and retained next
                    // to the current one while the user switches tabs.
                    viewPager.setOffscreenPageLimit(it.count)
                    tabLayout.setupWithViewPager(viewPager)
                }
            }
            binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                override fun onPageScrollStateChanged(state: Int) {}

                override fun onPageSelected(position: Int) {
                    // Every page must extend BaseFragment or this cast throws. onTabSelected runs
                    // only when the fragment is attached and reports no data loaded yet, so each
                    // page loads on its first visit.
                    val fragment = pagerAdapter?.getItem(position) as BaseFragment
                    if (fragment.isAdded && fragment.isDataLoaded().not()) {
                        fragment.onTabSelected()
                    }
                    // isHomeworkSelected reads this.
                    homeworkSelected = fragment is HomeworkFragment
                    binding.fabBatchDetails.visibility = View.GONE
                    // The homework, announcements and videos pages add with it, so they turn it back on here.
                    if (fragment is HomeworkFragment || fragment is AnnouncementHistoryFragment || fragment is ResourcesFragment) setFabVisible(true)
                    try {
                        // Tells the attendance page whether it is now the visible one. Any
                        // exception from it is logged and page switching continues.
                        attendanceFragment?.setTabVisible(fragment is TutorAttendanceFragment)
                    } catch (e: Exception) {
                        ErrorLogger.logException(e)
                    }
                }
            })
        }

        // With a requested tab, the selection is posted. For the videos tab, a video id in
        // PARAM_THREE, decoded first when isEncoded says so, goes to the view model, and
        // handleResourceStatus handles the answer.
        if (openTab != null) {
            postSelectTab()
            if (openTab.equals(VIDEOS_TAB, ignoreCase = true)) {
                val videoId = intent.getStringExtra(Companion.PARAM_THREE)
                if (videoId != null) {
                    val id = if (videoId.isEncoded()) {
                        videoId.decode()
                    } else {
                        videoId
                    }
                    viewModel.checkResourceStatus(id, batchCode)
                }
            }
        }

        // Opens the join-requests screen once; the flag is cleared first so later rebuilds of the
        // pager do not open it again. Only the owner, whose owner id must not be -1, or a co-owner
        // whose student-management permission equals TriState.YES gets the screen.
        // PARAM_IS_BATCH_PREMIUM takes canEditBatch(), so its prompts can also appear here.
        if (openTabJoin) {
            openTabJoin = false
            if ((batch?.ownerId != -1 && viewModel.isBatchOwner(batch?.ownerId)) || (coownerSettings != null && coownerSettings?.studentManagementPermission == AppConstants.TriState.YES.value)) {
                val intent = Intent(this@BatchDetailsActivity, RequestedStudentsActivity::class.java).apply {
                    putExtra(Companion.PARAM_BATCH_CODE, batchCode)
                    putExtra(Companion.PARAM_BATCH_NAME, batch?.name)
                    putExtra(Companion.PARAM_BATCH_SHARE_MESSAGE, batch?.shareMessage)
                    putExtra(Companion.PARAM_BATCH_ID, batch?.batchId)
                    putExtra(Companion.PARAM_BATCH_OWNER_ID, batch?.ownerId)
                    putExtra(Companion.PARAM_IS_ONLINE_BATCH, false)
                    putExtra(Companion.PARAM_COOWNER_SETTINGS, coownerSettings)
                    putExtra(Companion.PARAM_IS_BATCH_PREMIUM, canEditBatch())
                }
                startActivity(intent)
            }
        }
    }

    /**
     * Fallback tab set used when no stored server settings exist. All titles are added before any
     * fragment and in the same order, so each setup function's title lookup already sees the full
     * list. The resources title and fragment depend on the same flag, so both lists keep the same
     * length.
     */
    private fun addDefaultTabTitles() {
        pagerAdapter?.addTitle(getString(R.string.view_pager_batch_details_overview))
        pagerAdapter?.addTitle(getString(R.string.view_pager_batch_details_students))
        pagerAdapter?.addTitle(getString(R.string.view_pager_batch_details_attendance))
        pagerAdapter?.addTitle(getString(R.string.view_pager_batch_details_homework))
        pagerAdapter?.addTitle(getString(R.string.view_pager_batch_details_announcements))
        pagerAdapter?.addTitle(getString(R.string.view_pager_batch_details_tests))
        if (viewModel.isResourcesEnabled()) {
            pagerAdapter?.addTitle(getString(R.string.view_pager_batch_details_resources))
        }
        pagerAdapter?.addTitle(getString(R.string.view_pager_batch_details_study_material))
        pagerAdapter?.addTitle(getString(R.string.view_pager_batch_details_live))

        setupOverviewFragment()
        setupStudentsFragment()
        setupAttendanceFragment()
        setupHomeworkFragment()
        setupAnnouncementsFragment()
        setupTestsFragment()
        if (viewModel.isResourcesEnabled()) {
            setupResourcesFragment()
        }
        setupStudyMaterialTab()
        setupLiveFragment()
    }

    override fun isArchived(): Boolean = getArchived()

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
    }

    /**
     * Gate for edit actions that also shows prompts. When archived, it shows the archive message
     * and returns false. When not archived, it returns true if no batch is loaded yet or the owner
     * premium status is anything but TriState.NO. Otherwise it returns false after showing the
     * upgrade sheet to the owner or an alert to anyone else. On the first onResume, before the
     * batch loads, it returns true and shows nothing.
     */
    override fun canEditBatch(): Boolean {
        if (!archived) {
            val currentBatch = batch ?: return true
            if (currentBatch.ownerPremiumStatus != AppConstants.TriState.NO.value) {
                return true
            }
            if (viewModel.isBatchOwner(batch?.ownerId)) {
                UpgradeProTutorFragment().show(supportFragmentManager, UpgradeProTutorFragment.TAG)
            } else {
                showAlertMessage(R.string.premium_expired_purchase_again, false)
            }
        } else {
            showInfo(R.string.archive_batch)
        }
        return false
    }

    /**
     * The toolbar is set before the pager is built, and updateHeader runs afterwards, reading the
     * batch that is already loaded.
     */
    private fun initViews() {
        setupToolbar()
        setupViewPager()
        updateHeader()
        Day.getDaysList(true)
    }

    /**
     * Opens batch settings only when canEditBatch allows it. The result arrives under
     * REQUEST_FACULTY with one of several result codes.
     */
    override fun showFaculty() {
        if (canEditBatch()) {
            viewModel.isTutor()
            val intent = Intent(
                this@BatchDetailsActivity,
                BatchSettingsActivity::class.java
            ).apply {
                putExtra(Companion.PARAM_BATCH_DETAILS, batch)
                putExtra(Companion.PARAM_COOWNER_SETTINGS, coownerSettings)
            }
            startActivityForResult(intent, REQUEST_FACULTY)
        }
    }

    private fun checkOverviewVisible() {
        val isOverviewVisible = pagerAdapter?.getItem(binding.viewPager.currentItem) is OverviewFragment
    }

    /**
     * Copies each returned permission onto coownerSettings according to its type string. Unknown
     * types are ignored, and nothing changes while coownerSettings is null.
     */
    private fun applyCoownerSettings(models: ArrayList<BatchCoownerSettingsModel>) {
        models.forEach { model ->
            when (model.type) {
                "BATCH" -> coownerSettings?.batchEditPermission = model.value
                "STUDENT" -> coownerSettings?.studentManagementPermission = model.value
                "VIDEO" -> coownerSettings?.resourceManagementPermission = model.value
                "TEST" -> coownerSettings?.testPermission = model.value
                "ASSIGNMENT" -> coownerSettings?.homeworkManagementPermission = model.value
                "ATTENDANCE" -> coownerSettings?.attendancePermission = model.value
                "ANNOUNCEMENT" -> coownerSettings?.announcementPermission = model.value
            }
        }
    }

    /**
     * Applies the last returned permissions, then sends the same settings object to every page
     * that exists. The attendance page receives it only when it is non-null.
     */
    private fun propagateCoownerSettings() {
        coownerModels?.let { models -> applyCoownerSettings(models) }
        overviewFragment?.updateCoownerSettings(coownerSettings)
        studentsFragment?.setCoownerSettings(coownerSettings)
        announcementFragment?.updateCoownerSettings(coownerSettings)
        coownerSettings?.let { attendanceFragment?.updateCoownerSettings(it) }
        testsFragment?.setCoownerSettings(coownerSettings)
        resourcesFragment?.updateCoownerSettings(coownerSettings)
        studyMaterialFragment?.updateCoownerSettings(coownerSettings)
        homeworkFragment?.updateCoownerSettings(coownerSettings)
    }

    override fun setCanEdit(canEdit: Boolean) {
    }

    override fun updateStudentCount(count: Int) {
    }

    override fun setRefreshEnabled(z: Boolean) {
    }

    override fun onReady() {
        // The study material page may be the selected one by the time its view is ready.
        studyMaterialFragment?.takeIf { it.isMenuVisible && !it.isDataLoaded() }?.loadData()
    }

    override fun onFilterApplied(hasTagFilter: Boolean) {
    }

    override fun openAddStudents() {
        onBackPressedFromStudents()
    }

    /**
     * Switches the students page between requested and current students and moves the pager to it.
     * Without a students page nothing happens.
     */
    override fun setShowRequests(showRequests: Boolean) {
        studentsFragment?.let { fragment ->
            if (showRequests) {
                fragment.setCurrentStatus(AppConstants.RequestState.REQUESTED.value)
            } else {
                fragment.setCurrentStatus(AppConstants.RequestState.CURRENT.value)
            }
            pagerAdapter?.let { binding.viewPager.setCurrentItem(it.getFragmentKey(getString(R.string.view_pager_batch_details_students))) }
        }
    }

    /**
     * Moves the pager to the page whose title is the attendance string.
     */
    override fun openAttendance() {
        pagerAdapter?.let { binding.viewPager.setCurrentItem(it.getFragmentKey(getString(R.string.view_pager_batch_details_attendance))) }
    }

    /**
     * Only a changed, non-null day list is formatted by the view model and shown on the overview
     * page.
     */
    override fun setTimings(newDaysList: ArrayList<Day>?, changed: Boolean) {
        if (changed) {
            newDaysList?.let { overviewFragment?.updateTimings(viewModel.formatTimings(it)) }
        }
    }

    /**
     * Moves the pager to the announcements page.
     */
    override fun openBatchEdit() {
        pagerAdapter?.let { binding.viewPager.setCurrentItem(it.getFragmentKey(getString(R.string.view_pager_batch_details_announcements))) }
    }

    override fun getBatch(): BatchList? = batch

    /**
     * The reload result arrives through refreshedBatch and onBatchRefreshed.
     */
    override fun refreshBatch(batchCode: String?, batchId: String) = viewModel.refreshBatchDetails(batchCode, batchId)

    /**
     * An error is reported, but any data in the same resource is still applied. Only the stored
     * batch, the tests page and the overview page are updated; other pages keep the data they were
     * built with.
     */
    private fun onBatchRefreshed(resource: Resource<BatchList?>) {
        if (resource.status == ResourceStatus.ERROR) onError(resource.error?.message)
        val batch = resource.data ?: return
        this.batch = batch
        testsFragment?.setBatch(batch)
        overviewFragment?.showBatch(batch)
    }

    /**
     * Reuses a fragment the fragment manager already holds for this pager slot, for example after
     * recreation, and otherwise creates one. Without co-owner settings no fragment is made and
     * null goes to addFragment.
     */
    private fun setupAttendanceTab(tab: BatchTabsOrderSettings.BatchTabsBaseModel.BatchTabsModel) {
        pagerAdapter?.let {
            attendanceFragment = BatchDetailsPagerAdapter.findFragment(
                supportFragmentManager, binding.viewPager.id, it.getFragmentKey(tab.label)
            ) as? TutorAttendanceFragment
            if (attendanceFragment == null) {
                attendanceFragment = coownerSettings?.let {
                    TutorAttendanceFragment.newInstance(it)
                }
            }
            it.addFragment(attendanceFragment)
        }
    }

    /**
     * Default-tab counterpart of setupAttendanceTab. It looks up the slot by the fixed attendance
     * title.
     */
    private fun setupAttendanceFragment() {
        pagerAdapter?.let {
            attendanceFragment = BatchDetailsPagerAdapter.findFragment(
                supportFragmentManager,
                binding.viewPager.id,
                it.getFragmentKey(getString(R.string.view_pager_batch_details_attendance))
            ) as? TutorAttendanceFragment
            if (attendanceFragment == null) {
                attendanceFragment = coownerSettings?.let { settings ->
                    TutorAttendanceFragment.newInstance(settings)
                }
            }
            it.addFragment(attendanceFragment)
        }
    }

    /**
     * Dispatches on request code first. For several screens it then dispatches on a custom result
     * code that asks for a follow-up action.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Settings screen. Each result that carries permissions stores and propagates them.
            // REQUEST_OPEN_TIMINGS, REQUEST_EDIT_BATCH and PARAM_SAVE_BATCH then open the timings,
            // create or update screen. ACTION_SET_RESULT closes this screen with that same result
            // for its caller.
            REQUEST_FACULTY -> {
                when (resultCode) {
                    RESULT_OK -> {
                        coownerModels = data?.getParcelableArrayListExtra<BatchCoownerSettingsModel>(Companion.PARAM_COOWNER_SETTINGS)
                        propagateCoownerSettings()
                    }
                    REQUEST_OPEN_TIMINGS -> {
                        coownerModels = data?.getParcelableArrayListExtra<BatchCoownerSettingsModel>(Companion.PARAM_COOWNER_SETTINGS)
                        propagateCoownerSettings()
                        openBatchTimings()
                    }
                    REQUEST_EDIT_BATCH -> {
                        coownerModels = data?.getParcelableArrayListExtra<BatchCoownerSettingsModel>(Companion.PARAM_COOWNER_SETTINGS)
                        propagateCoownerSettings()
                        openEditBatch()
                    }
                    PARAM_SAVE_BATCH -> {
                        coownerModels = data?.getParcelableArrayListExtra<BatchCoownerSettingsModel>(Companion.PARAM_COOWNER_SETTINGS)
                        propagateCoownerSettings()
                        requestAction(PARAM_SAVE_BATCH, true)
                    }
                    ACTION_SET_RESULT -> finishWithResult()
                }
            }
            // A new batch code from the create screen restarts this activity for that code and
            // finishes this one. A null or empty code keeps the current screen.
            REQUEST_ADD_BATCH -> {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    val batchCode = data.getStringExtra(PARAM_BATCH_CODE)
                    if (!TextUtils.isEmpty(batchCode)) {
                        val intent = Intent(this, BatchDetailsActivity::class.java).apply {
                            putExtra(PARAM_BATCH_CODE, batchCode)
                        }
                        startActivity(intent)
                        finish()
                    }
                }
            }
            REQUEST_BATCH -> when (resultCode) {
                // Takes the saved batch from the result and pushes it to the header, overview,
                // students, announcements and tests. Without an owner id the students and
                // announcements pages are not updated. A true OPEN_TIMING then opens the timings.
                PARAM_SAVE_BATCH -> {
                    batch = data?.getParcelableExtra<BatchList>(PARAM_BATCH_DETAILS)
                    updateHeader()
                    overviewFragment?.updateBatch(batch)
                    overviewFragment?.refreshBatchDetails()
                    batch?.ownerId?.let {
                        studentsFragment?.updateBatchInfo(batch?.batchCode, it)
                    }
                    batch?.ownerId?.let {
                        announcementFragment?.updateBatch(batch?.batchCode, it)
                    }
                    testsFragment?.setBatch(batch)
                    if (data?.getBooleanExtra(OPEN_TIMING, false) == true) {
                        openBatchTimings()
                    }
                }
                // The update screen can ask for the settings screen instead.
                REQUEST_SET_FACULTY -> showFaculty()
            }
            REQUEST_TIMING -> overviewFragment?.refreshData()
            // On RESULT_OK with data, a non-empty list of added students switches the students
            // page to current students and posts two events on the app bus. The overview and live
            // pages reload even when the list is empty.
            REQUEST_ADD_STUDENT -> {
                if (data != null && resultCode == RESULT_OK) {
                    val studentList = data.getParcelableArrayListExtra<Parcelable>(PARAM_ADDED_STUDENTS)
                    if (studentList != null && studentList.size > 0) {
                        studentsFragment?.setCurrentStatus(AppConstants.RequestState.CURRENT.value)
                        (applicationContext as ValmeraApplication).getEventBus().send(BatchRefreshEvent(true))
                        (applicationContext as ValmeraApplication).getEventBus().send(StudentsAddedEvent())
                    }
                    overviewFragment?.refreshData()
                    liveFragment?.refreshContent()
                }
            }
            // Announcement preview results. Delete and edit refresh the announcements page only
            // when the result carries the notice item, and the item itself is not passed on.
            REQUEST_BATCH_VIEW_ANNOUNCEMENT -> {
                if (announcementFragment == null) return
                when (resultCode) {
                    REQUEST_BATCH_DELETE_ANNOUNCEMENT -> {
                        val item =
                            data?.getParcelableExtra<NoticeHistoryItem>(PARAM_NOTICE_ITEM)
                        item?.let { announcementFragment?.onAnnouncementDeleted() }
                    }
                    REQUEST_BATCH_EDIT_ANNOUNCEMENT -> {
                        val item =
                            data?.getParcelableExtra<NoticeHistoryItem>(PARAM_NOTICE_ITEM)
                        item?.let { announcementFragment?.onAnnouncementEdited() }
                    }
                }
            }
        }
    }

    /**
     * Finishes with ACTION_SET_RESULT and an empty intent, so the caller sees this custom code
     * rather than RESULT_OK or RESULT_CANCELED.
     */
    private fun finishWithResult() {
        val resultIntent = Intent()
        setResult(ACTION_SET_RESULT, resultIntent)
        finish()
    }

    /**
     * Back, whether from the system or the back icon, closes through finishWithResult.
     */
    override fun onBackPressed() {
        checkOverviewVisible()
        finishWithResult()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.fab_batch_details -> {
                onFabClick()
            }
            R.id.iv_back -> {
                onBackPressed()
            }
            R.id.iv_toolbar_settings -> {
                showFaculty()
            }
        }
    }

    /**
     * The binding is inflated first, and dependencies are injected before the view model is built
     * from the injected factory; the content view is set after that. Without a batch code in the
     * intent, an error is shown and the activity finishes without registering receivers, observers
     * or click listeners.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStudentBatchDetailsBinding.inflate(layoutInflater)
        initDependencies()
        viewModel = ViewModelProvider(this, viewModelFactory)
            .get(BatchDetailsViewModel::class.java)
        setContentView(binding.root)

        if (intent != null && intent.getStringExtra(Companion.PARAM_BATCH_CODE) != null) {
            batchCode = intent.getStringExtra(Companion.PARAM_BATCH_CODE)
            batchId = intent.getIntExtra(Companion.PARAM_BATCH_ID, 0)
            if (intent.hasExtra(Companion.PARAM_OPEN_TAB) && intent.getStringExtra(Companion.PARAM_OPEN_TAB) != null) {
                openTab = intent.getStringExtra(Companion.PARAM_OPEN_TAB)
            }
            openTabJoin = intent.getBooleanExtra(Companion.PARAM_OPEN_TAB_JOIN, false)
            LocalBroadcastManager.getInstance(this).registerReceiver(
                announcementReceiver, IntentFilter(BROADCAST_NOTIFICATION_EVENT)
            )
            LocalBroadcastManager.getInstance(this).registerReceiver(
                homeworkReceiver, IntentFilter(API_CREATE_TUTOR_HW)
            )
            // The load starts before the observers are attached; LiveData still delivers the
            // latest value when observe is called.
            viewModel.fetchBatchDetails(batchCode, batchId.toString())
            observeViewModel()
            subscribeToEvents()
            binding.fabBatchDetails.setOnClickListener(this)
            binding.ivBack.setOnClickListener(this)
            binding.ivToolbarSettings.setOnClickListener(this)
        } else {
            showError(getString(R.string.error_in_displaying_batch))
            finish()
        }
    }

    /**
     * Unregisters both receivers and disposes the event subscription when one exists and is still
     * live, all before super.onDestroy.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(homeworkReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(announcementReceiver)
        disposable?.takeIf { it.isDisposed.not() }?.dispose()
        super.onDestroy()
    }

    /**
     * Runs canEditBatch again on each resume for its prompts, so an archived or non-premium batch
     * shows its message again whenever the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        canEditBatch()
    }

    override fun loadData() {
        overviewFragment?.isDataLoaded()
    }

    override fun onTypeSelected(typeId: Int) {
    }

    override fun setRefreshing(refreshing: Boolean) {
    }

    override fun onDataLoaded() {
    }

    override fun setFabVisible(visible: Boolean) {
        binding.fabBatchDetails.visibility = visible.toVisibility()
    }

    /**
     * canEditBatch gates opening an announcement. The preview receives the item plus batch and
     * permission details, and it answers under REQUEST_BATCH_VIEW_ANNOUNCEMENT.
     */
    override fun onAnnouncementClicked(item: NoticeHistoryItem) {
        if (canEditBatch()) {
            val intent = Intent(this, AnnouncementPreviewActivity::class.java).apply {
                putExtra(PARAM_NOTICE_ITEM, item)
                putExtra(Companion.PARAM_BATCH_CODE, batch?.batchCode)
                putExtra(Companion.PARAM_BATCH_ID, batch?.batchId)
                putExtra(Companion.PARAM_BATCH_OWNER_ID, batch?.ownerId)
                putExtra(Companion.PARAM_BATCH_OWNER_PRO_STATUS, batch?.ownerPremiumStatus)
                putExtra(Companion.PARAM_COOWNER_SETTINGS, coownerSettings)
                putExtra(Companion.PARAM_BATCH_NAME, batch?.name)
            }
            startActivityForResult(intent, REQUEST_BATCH_VIEW_ANNOUNCEMENT)
        }
    }

    /**
     * A new announcements page needs the owner id. Without it the field stays null and null goes
     * to addFragment.
     */
    private fun setupAnnouncementsFragment() {
        pagerAdapter?.let {
            announcementFragment = BatchDetailsPagerAdapter.findFragment(
                supportFragmentManager,
                binding.viewPager.id,
                it.getFragmentKey(getString(R.string.view_pager_batch_details_announcements))
            ) as? AnnouncementHistoryFragment
            if (announcementFragment == null) {
                announcementFragment = batch?.ownerId?.let { ownerId ->
                    AnnouncementHistoryFragment.newInstance(
                        batch?.batchCode,
                        batch?.batchId,
                        ownerId,
                        coownerSettings,
                        batch?.name
                    )
                }
            }
            it.addFragment(announcementFragment)
        }
    }

    /**
     * The tests page is created whenever none is found, even while batch is null.
     */
    private fun setupTestsFragment() {
        pagerAdapter?.let {
            testsFragment = BatchDetailsPagerAdapter.findFragment(
                supportFragmentManager,
                binding.viewPager.id,
                it.getFragmentKey(getString(R.string.view_pager_batch_details_tests))
            ) as? BatchDetailsTestsFragment
            if (testsFragment == null) {
                testsFragment = BatchDetailsTestsFragment.newInstance(batch, coownerSettings)
            }
            it.addFragment(testsFragment)
        }
    }

    /**
     * A new homework page needs both the owner id and the batch id.
     */
    private fun setupHomeworkFragment() {
        pagerAdapter?.let {
            homeworkFragment = BatchDetailsPagerAdapter.findFragment(
                supportFragmentManager,
                binding.viewPager.id,
                it.getFragmentKey(getString(R.string.view_pager_batch_details_homework))
            ) as? HomeworkFragment
            if (homeworkFragment == null) {
                homeworkFragment = batch?.ownerId?.let { ownerId ->
                    batch?.batchId?.let { batchId ->
                        HomeworkFragment.newInstance(
                            batch?.batchCode,
                            batch?.name,
                            batchId,
                            ownerId,
                            coownerSettings
                        )
                    }
                }
            }
            it.addFragment(homeworkFragment)
        }
    }

    /**
     * Overview is created from the batch and co-owner settings as they stand at this moment.
     */
    private fun setupOverviewFragment() {
        pagerAdapter?.let {
            overviewFragment = BatchDetailsPagerAdapter.findFragment(
                supportFragmentManager,
                binding.viewPager.id,
                it.getFragmentKey(getString(R.string.view_pager_batch_details_overview))
            ) as? OverviewFragment
            if (overviewFragment == null) {
                overviewFragment = OverviewFragment.newInstance(batch, coownerSettings)
            }
            it.addFragment(overviewFragment)
        }
    }

    /**
     * Called only when resources are enabled in the default set, or when the server tabs list the
     * videos tab.
     */
    private fun setupResourcesFragment() {
        pagerAdapter?.let {
            resourcesFragment = BatchDetailsPagerAdapter.findFragment(
                supportFragmentManager,
                binding.viewPager.id,
                it.getFragmentKey(getString(R.string.view_pager_batch_details_resources))
            ) as? ResourcesFragment
            if (resourcesFragment == null) {
                resourcesFragment = ResourcesFragment.newInstance(batch, coownerSettings, false, 0)
            }
            it.addFragment(resourcesFragment)
        }
    }

    private fun setupStudyMaterialTab() {
        pagerAdapter?.let {
            studyMaterialFragment = BatchDetailsPagerAdapter.findFragment(
                supportFragmentManager,
                binding.viewPager.id,
                it.getFragmentKey(getString(R.string.view_pager_batch_details_study_material))
            ) as? StudyMaterialFragment
            if (studyMaterialFragment == null) {
                studyMaterialFragment = StudyMaterialFragment.newInstance(batch, coownerSettings, false, 0)
            }
            it.addFragment(studyMaterialFragment)
        }
    }

    /**
     * A new live page needs a batch id, and canManageStudents sets its manage flag at creation
     * time.
     */
    private fun setupLiveFragment() {
        pagerAdapter?.let {
            liveFragment = BatchDetailsPagerAdapter.findFragment(
                supportFragmentManager,
                binding.viewPager.id,
                it.getFragmentKey(getString(R.string.view_pager_batch_details_live))
            ) as LiveStreamContentFragment?
            if (liveFragment == null) {
                liveFragment = if (batch?.batchId != null) LiveStreamContentFragment.newInstance(
                    batch?.batchId ?: 0,
                    AppConstants.ScopeLevel.BATCH.value,
                    batch?.name,
                    canManageStudents(),
                    batch?.currentStudentsCount
                ) else null
            }
            it.addFragment(liveFragment)
        }
    }

    /**
     * A new students page needs the batch id and owner id, and it takes the current user id from
     * the data manager.
     */
    private fun setupStudentsFragment() {
        pagerAdapter?.let {
            studentsFragment = BatchDetailsPagerAdapter.findFragment(
                supportFragmentManager,
                binding.viewPager.id,
                it.getFragmentKey(getString(R.string.view_pager_batch_details_students))
            ) as? BatchStudentFragment
            if (studentsFragment == null) {
                studentsFragment = batch?.batchId?.let { batchId ->
                    batch?.ownerId?.let { ownerId ->
                        BatchStudentFragment.newBatchInstance(
                            batch?.shareMessage,
                            batch?.batchCode,
                            batch?.name,
                            batchId,
                            viewModel.getDataManager().getUserId(),
                            ownerId,
                            false,
                            coownerSettings
                        )
                    }
                }
            }
            it.addFragment(studentsFragment)
        }
    }

    /**
     * Intent extra keys and request codes. Several Int values, among them PARAM_SAVE_BATCH,
     * REQUEST_OPEN_TIMINGS, REQUEST_EDIT_BATCH, ACTION_SET_RESULT, REQUEST_SET_FACULTY and the
     * announcement edit and delete codes, are compared against result codes, so the launched
     * screens must return exactly these values.
     */
    companion object {
        private const val REQUEST_SET_FACULTY: Int = 1001
        private const val REQUEST_BATCH_VIEW_ANNOUNCEMENT: Int = 765
        private const val REQUEST_BATCH_EDIT_ANNOUNCEMENT: Int = 768
        private const val REQUEST_BATCH_DELETE_ANNOUNCEMENT: Int = 767
        private const val PARAM_BATCH_CODE: String = "PARAM_BATCH_CODE"
        private const val PARAM_BATCH_ID: String = "PARAM_BATCH_ID"
        private const val PARAM_BATCH_NAME: String = "PARAM_BATCH_NAME"
        private const val PARAM_OPEN_TAB: String = "param_open_tab"
        private const val PARAM_OPEN_TAB_JOIN: String = "PARAM_OPEN_TAB_JOIN"
        private const val OPEN_FROM_SETTINGS: String = "OPEN_FROM_SETTINGS"
        private const val PARAM_COURSE_ID: String = "PARAM_COURSE_ID"
        private const val PARAM_BATCH_OWNER_ID: String = "PARAM_BATCH_OWNER_ID"
        private const val PARAM_BATCH_OWNER_UID: String = "PARAM_BATCH_OWNER_UID"
        private const val PARAM_BATCH_OWNER_NAME: String = "PARAM_BATCH_OWNER_NAME"
        private const val PARAM_BATCH_OWNER_PRO_STATUS: String = "PARAM_BATCH_OWNER_PRO_STATUS"
        private const val PARAM_BATCH_CREATED_DATE: String = "PARAM_BATCH_CREATED_DATE"
        private const val PARAM_BATCH_SHARE_MESSAGE: String = "PARAM_BATCH_SHARE_MESSAGE"
        private const val PARAM_HAS_EDIT_PERM: String = "PARAM_HAS_EDIT_PERM"
        private const val PARAM_IS_ONLINE_BATCH: String = "PARAM_IS_ONLINE_BATCH"
        private const val PARAM_IS_BATCH_PREMIUM: String = "PARAM_IS_BATCH_PREMIUM"
        private const val PARAM_COOWNER_SETTINGS: String = "param_coowner_settings"
        private const val PARAM_ADD_TYPE: String = "param_add_type"
        private const val PARAM_THREE: String = "PARAM_THREE"
        private const val ADD_STUDENT_REQUEST: Int = 4
        private const val OPEN_TIMING: String = "OPEN_TIMING"
        private const val REQUEST_ADD_BATCH: Int = 1231
        private const val REQUEST_FACULTY: Int = 1222
        private const val REQUEST_BATCH: Int = 9432
        private const val REQUEST_TIMING: Int = 9433
        private const val REQUEST_EDIT_BATCH: Int = 12326
        private const val REQUEST_OPEN_TIMINGS: Int = 12321
        private const val ACTION_SET_RESULT: Int = 12322
        private const val PARAM_NOTICE_ITEM: String = "param_notice_item"
        private const val PARAM_BATCH_DETAILS: String = "param_batch_details"
        private const val PARAM_SAVE_BATCH: Int = 12311
        private const val REQUEST_ADD_STUDENT: Int = 101
        private const val PARAM_ADDED_STUDENTS: String = "param_added_students"
        private const val BROADCAST_NOTIFICATION_EVENT: String = "announcement_broadcast_event"
        private const val API_CREATE_TUTOR_HW: String = "API_CREATE_TUTOR_HW"
        private const val VIDEOS_TAB: String = "videos"
    }
}
