/*
 * Shows one user's profile: a collapsing header with name and picture above a ViewPager of tabs
 * whose list comes from the presenter. onCreate resolves the user id and an optional starting tab,
 * either from a VIEW deep link's path or from intent extras, then asks the presenter for the tabs.
 * onProfileLoaded builds one fragment per tab, selects the requested tab and records the viewed
 * user's role. The presenter reports back through the UserProfileView overrides, which update the
 * cached metaData that the menu, bottom sheet, chat and call actions read. A picture change runs
 * from the bottom sheet through the permission check, the photo picker, onActivityResult and an
 * upload task, and a changed picture is returned to the caller as the result on back.
 */
package co.valmera.app.ui.common.userprofile

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import co.valmera.app.ui.adapters.BatchDetailsPagerAdapter
import co.valmera.app.R
import co.valmera.app.ui.common.userprofile.editparent.AddEditParentActivity
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.data.model.studentprofile.TabsResponseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.common.bottomSheet.MyBottomSheet
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.common.userprofile.assignmentfragment.AssignmentFragment
import co.valmera.app.ui.common.userprofile.base.BaseProfileTabFragment
import co.valmera.app.ui.common.userprofile.batchprogress.BatchProgressFragment
import co.valmera.app.ui.common.userprofile.coursesfragment.CoursesFragment
import co.valmera.app.ui.common.userprofile.infofragment.InfoFragment
import co.valmera.app.ui.common.userprofile.paymentsfragment.PaymentsFragment
import co.valmera.app.ui.common.userprofile.performancefragment.PerformanceFragment
import co.valmera.app.ui.tutor.studentDetails.studentattendance.StudentAttendanceActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.AppConstants.UserRole
import co.valmera.app.utils.ViewUtils
import co.valmera.app.utils.FileUtils
import co.valmera.app.utils.ImageUtils
import co.valmera.app.utils.extensions.isTrue
import co.valmera.app.utils.extensions.toVisibility
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import co.valmera.app.databinding.ActivityUserProfileBinding
import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog
import co.valmera.app.utils.UploadCallback
import java.io.File
import java.util.Locale
import javax.inject.Inject
import kotlin.math.abs
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.FileUploadTask
import co.valmera.app.utils.analytics.WebEngageTracker
import co.valmera.app.utils.analytics.Analytics
import droidninja.filepicker.SortOrder
import droidninja.filepicker.FilePicker
import co.valmera.app.ui.common.bottomSheet.BottomSheetActionListener

/**
 * Acts as the screen, the click handler for the header pictures, the bottom sheet's action
 * listener and the listener for the info and batch progress tabs, so the overrides below are
 * called from several places.
 */
class UserProfileActivity : BaseActivity(), UserProfileView, View.OnClickListener, BottomSheetActionListener,
    InfoFragment.Listener, BatchProgressFragment.Listener {

    /**
     * Only usable after injectDependencies runs in onCreate, which happens before the first
     * presenter call there.
     */
    @Inject
    lateinit var presenter: UserProfilePresenter<UserProfileView>

    lateinit var binding: ActivityUserProfileBinding
    /**
     * Created at the end of onCreate and used to run the upload error handling through its queue;
     * onDestroy clears everything still queued on it.
     */
    private var handler: Handler? = null
    /**
     * Null until onProfileLoaded receives data, so before then the call, SMS, email, chat and
     * parent actions fall back to null, -1 or do nothing.
     */
    private var metaData: MetaData? = null
    /**
     * Holds the tabs in the same order as the adapter pages, which lets onPageSelected index it by
     * pager position.
     */
    private var tabs: ArrayList<Tab>? = null
    private var currentTab: Tab? = null
    /**
     * Stays -1 until onCreate resolves it from the deep link path, the EXTRA_USER_ID extra or the
     * current user.
     */
    private var userId: Int = -1

    /**
     * Last collapse ratio applied to the header (0 expanded, 1 collapsed); updateHeaderLayout
     * returns early when it receives the same value again.
     */
    private var headerCollapseRatio = 1F
    private var hasProfileEditPermission = false
    /**
     * Together with isFabHidden this decides the FAB: it is shown only while a batch tab is
     * current and no tab has asked to hide it.
     */
    private var isBatchTabShown = false
    private var isFabHidden = false

    /**
     * Starts as a deep link key or an extra value; onProfileLoaded may replace it with a shown tab
     * title before looking it up.
     */
    private var tabName: String? = null
    /**
     * Batch code from EXTRA_OPENED_BATCH_CODE, handed only to the batch tab through
     * newInstanceForBatch.
     */
    private var batchCode: String? = null

    private var tabsAdapter: BatchDetailsPagerAdapter? = null
    private var bottomSheet: MyBottomSheet? = null
    /**
     * Set at the end of onProfileLoaded; only STUDENT and PARENT add role-specific entries to the
     * more-options sheet.
     */
    private var profileUserRoleType: UserRole? = null
    /**
     * Set by picture update or delete; onBackPressed then returns the new url as a RESULT_OK
     * result.
     */
    private var profilePictureChanged = false
    /**
     * True when a tutor who can edit profiles views someone else; it gates the options menu and
     * the chat button.
     */
    private var isOtherUserProfile = false



    companion object {
        /**
         * The id is passed as a String; onCreate parses it with toIntOrNull and falls back to the
         * current user's id when parsing fails.
         */
        fun createIntent(context: Context, userID: String): Intent {
            return Intent(context, UserProfileActivity::class.java).putExtra("EXTRA_USER_ID", userID)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUserProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)

        injectDependencies()

        // Without a session, onCreate backs out before any views or listeners are wired up and
        // never fetches tabs.
        if (presenter.isLoggedIn()) {
            //Normalize User ID Intent
            if (intent.action != null && intent.action == Intent.ACTION_VIEW) {
                // A path too short, or a third segment that is not a number, throws here; the
                // catch logs it, shows an error and closes the screen.
                try {
                    val path = intent?.data?.pathSegments
                    if (path != null) {
                        // For path segments ["a", "b", "42", "course"], userId becomes 42 and the
                        // tab key becomes "course".
                        userId = path[2].toInt()

                        if (path.size > 3) {
                            val extraTabName = path[3]
                            intent.putExtra("EXTRA_TAB_NAME", extraTabName)
                            if (intent.hasExtra("EXTRA_TAB_NAME")) {
                                tabName = intent.getStringExtra("EXTRA_TAB_NAME")
                            }
                        }
                    }
                } catch (e : Exception) {
                    ErrorLogger.logException(e)
                    showErrorMessage(R.string.error_loading)
                    finish()
                    return
                }
            } else {
                // A missing or non-numeric extra opens the signed-in user's own profile.
                userId = intent.getStringExtra("EXTRA_USER_ID")?.toIntOrNull() ?: presenter.getCurrentUser().id

                if (intent.hasExtra("EXTRA_TAB_NAME")) {
                    tabName = intent.getStringExtra("EXTRA_TAB_NAME")
                }

                if (intent.hasExtra("EXTRA_OPENED_BATCH_CODE")) {
                    this.batchCode = intent.getStringExtra("EXTRA_OPENED_BATCH_CODE")
                }
            }
        } else {
            onBackPressed()
            return
        }
        //Normalizing done

        binding.appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { layout, offset ->
            onAppBarOffsetChanged(layout, offset)
        })
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle("")
        binding.profilePicture.setOnClickListener(this)
        binding.ediProfilePicture.setOnClickListener(this)
        // The adapter must exist before the fetch, because onProfileLoaded adds its fragments to
        // it.
        tabsAdapter = BatchDetailsPagerAdapter(supportFragmentManager)
        if (this::presenter.isInitialized) {
            presenter.fetchProfileTabs(userId)
        }
        bottomSheet = MyBottomSheet(supportFragmentManager, this@UserProfileActivity)
        // The handler is created only after the fetch has started, so upload callbacks that use it
        // can only come later, once a picture is picked.
        handler = Handler()
    }

    /**
     * The menu is inflated only for another user's profile; applyUserType calls
     * invalidateOptionsMenu so this runs again once the role is known.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        var id = R.menu.menu_user_profile
        if (isOtherUserProfile) {
            menuInflater.inflate(id, menu)
        }
        // The chat button follows the same rule as the menu, so it appears only on another user's
        // profile.
        binding.chatButton.visibility = isOtherUserProfile.toVisibility()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        handler?.removeCallbacksAndMessages(null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            // Builds the sheet's entries, each carrying an action code that
            // onBottomSheetItemSelected switches on: 20 SMS, 21 email, 24 call, 25 add parent, 26
            // edit parent.
            R.id.item_more -> {
                val options: ArrayList<MyBottomSheetDTO> = ArrayList()
                options.add(MyBottomSheetDTO(getString(R.string.send_sms), R.drawable.ic_send_sms_new, 20))
                options.add(MyBottomSheetDTO(getString(R.string.send_email), R.drawable.ic_mail_new, 21))
                // Call and parent entries depend on the viewed user's role; parent add and edit
                // entries also require canEditProfiles.
                if (profileUserRoleType == UserRole.STUDENT) {
                    options.add(MyBottomSheetDTO(getString(R.string.call_student), R.drawable.ic_phone_call, 24))
                    if (presenter.canEditProfiles()) options.add(MyBottomSheetDTO(getString(R.string.add_parent), R.drawable.ic_edit, 25))
                } else if (profileUserRoleType == UserRole.PARENT) {
                    options.add(MyBottomSheetDTO(getString(R.string.call_parent), R.drawable.ic_phone_call, 24))
                    if (presenter.canEditProfiles()) options.add(MyBottomSheetDTO(getString(R.string.edit_parent), R.drawable.ic_edit, 26))
                }
                bottomSheet?.showOptions(options, "PROFILE_MORE_OPTIONS")
            }
            R.id.item_call -> {
                trackEvent("profile_call_click")
                ErrorLogger.makeCall(this, metaData?.mobile)
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.profilePicture -> {
                // The full-size viewer opens only when an image url exists; after a delete the url
                // is "", so a tap does nothing.
                if (!metaData?.imageUrl.isNullOrEmpty()) {
                    val transition = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        this, binding.profilePicture, "user_image")
                    val intent = Intent(this, ProfilePictureViewingActivity::class.java)
                    intent.putExtra("USER_NAME", metaData?.name)
                    intent.putExtra("USER_PROFILE_IMAGE", metaData?.imageUrl)
                    startActivity(intent, transition.toBundle())
                }
            }
            // The upload entry (10) is always offered; the delete entry (11) only when the profile
            // has an image url.
            R.id.ediProfilePicture -> {
                val options: ArrayList<MyBottomSheetDTO> = ArrayList()
                options.add(MyBottomSheetDTO(getString(R.string.label_upload_photo), R.drawable.ic_upload_gray, 10))
                if (ViewUtils.isNotEmpty(metaData?.imageUrl)) {
                    options.add(MyBottomSheetDTO(getString(R.string.label_delete_photo), R.drawable.ic_chat_delete_new, 11))
                }
                bottomSheet?.showOptions(options, "CHANGE_PHOTO_TAG")
            }

        }
    }

    /**
     * Called with the presenter's tab response; each tab is mapped to a fragment by its tabName
     * and registered under its lowercased shown title, the pager is wired, and the requested or
     * current page is loaded.
     */
    override fun onProfileLoaded(data: TabsResponseModel.TabsResponse?) {
        hasProfileEditPermission = data?.metaData?.hasProfileEditingPermission.isTrue()
        // Runs before metaData is cached; a null response yields -1, and applyUserType then
        // returns without changing anything.
        applyUserType(data?.metaData?.type ?: -1)
        if(data != null) {
            tabs = data.tabs
            metaData = data.metaData

            supportActionBar?.setDisplayShowTitleEnabled(false)
            binding.tvName.text = data?.metaData?.name
            ImageUtils.loadImage(binding.profilePicture, data.metaData.imageUrl, data.metaData.name)

            data.tabs.forEach {
                var fragment: BaseProfileTabFragment? = null

                if (it.tabName == AppConstants.ReportSection.INFO.value) {
                    var frag = tabsAdapter?.run {
                        val name = it.tabNameToShow?.lowercase(Locale.getDefault())
                        val tabPos = this.getTabPosition(name)
                        // The fragment that BatchDetailsPagerAdapter.getFragment returns for this
                        // tab's position is reused when it has the expected type; otherwise a new
                        // instance is built from the metadata and tab.
                        BatchDetailsPagerAdapter.getFragment(supportFragmentManager, binding.viewPagerProfileTabs.id, tabPos)
                    }
                    fragment = frag as? InfoFragment ?: InfoFragment.newInstance(data.metaData, it)
                } else if (it.tabName == AppConstants.ReportSection.BATCHES.value) {
                    var frag = tabsAdapter?.run {
                        val name = it.tabNameToShow?.lowercase(Locale.getDefault())
                        val tabPos = this.getTabPosition(name)
                        BatchDetailsPagerAdapter.getFragment(supportFragmentManager, binding.viewPagerProfileTabs.id, tabPos)
                    }
                    // Only the batch tab receives batchCode, so a batch opened from an extra is
                    // passed into that fragment.
                    fragment = frag as? BatchProgressFragment
                        ?: BatchProgressFragment.newInstanceForBatch(data?.metaData, it, batchCode)
                } else if (it.tabName == AppConstants.ReportSection.COURSES.value) {
                    var frag = tabsAdapter?.run {
                        val name = it.tabNameToShow?.lowercase(Locale.getDefault())
                        val tabPos = this.getTabPosition(name)
                        BatchDetailsPagerAdapter.getFragment(supportFragmentManager, binding.viewPagerProfileTabs.id, tabPos)
                    }
                    fragment = frag as? CoursesFragment ?: CoursesFragment.newInstance(data.metaData, it)
                }  else if (it.tabName == AppConstants.ReportSection.PERFORMANCE.value) {
                    var frag = tabsAdapter?.run {
                        val name = it.tabNameToShow?.lowercase(Locale.getDefault())
                        val tabPos = this.getTabPosition(name)
                        BatchDetailsPagerAdapter.getFragment(supportFragmentManager, binding.viewPagerProfileTabs.id, tabPos)
                    }
                    fragment = frag as? PerformanceFragment ?: PerformanceFragment.newInstance(data.metaData, it)
                } else if (it.tabName == AppConstants.ReportSection.PAYMENTS.value) {
                    var frag = tabsAdapter?.run {
                        val name = it.tabNameToShow?.lowercase(Locale.getDefault())
                        val tabPos = this.getTabPosition(name)
                        BatchDetailsPagerAdapter.getFragment(supportFragmentManager, binding.viewPagerProfileTabs.id, tabPos)
                    }
                    fragment = frag as? PaymentsFragment ?: PaymentsFragment.newInstance(data.metaData, it)
                }  else if (it.tabName == AppConstants.ReportSection.ASSIGNMENTS.value) {
                    var frag = tabsAdapter?.run {
                        val name = it.tabNameToShow?.lowercase(Locale.getDefault())
                        val tabPos = this.getTabPosition(name)
                        BatchDetailsPagerAdapter.getFragment(supportFragmentManager, binding.viewPagerProfileTabs.id, tabPos)
                    }
                    fragment = frag as? AssignmentFragment ?: AssignmentFragment.newInstance(data.metaData, it)
                }
                else {
                    // Any tabName not matched above is shown as a plain BatchProgressFragment and
                    // is never looked up for reuse.
                    fragment = BatchProgressFragment.newInstance(data.metaData, it)
                }

                // Titles are stored lowercased, so every getTabPosition lookup must lowercase its
                // key the same way.
                tabsAdapter?.addFragment(fragment, it.tabNameToShow?.lowercase(Locale.getDefault()))
            }
        }
        val pager = findViewById<ViewPager>(R.id.viewPagerProfileTabs)
        pager.adapter = tabsAdapter
        // Keeping as many offscreen pages as there are tabs means no tab fragment is destroyed
        // while swiping; with no adapter the limit is 1.
        pager.offscreenPageLimit = tabsAdapter?.count ?: 1

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // Indexes tabs by pager position, which matches only because the fragments were
                // added in the same order as data.tabs.
                currentTab = tabs?.get(position)

                currentTab?.webEngageEventName?.let { eventName ->
                    WebEngageTracker.trackEvent(
                        eventName,
                        hashMapOf(),
                        this@UserProfileActivity
                    )
                }

                val f = tabsAdapter?.getItem(position) as? BaseFragment
                updateFabForFragment(f)
                // Tabs load lazily: a fragment fetches its data the first time its page is
                // selected.
                if (f != null && !f.isDataLoaded()) {
                    f.loadData()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })

        // A deep link key such as "course" becomes the string resource title; other values are
        // used as given, then lowercased to match the stored titles.
        if (!tabName.isNullOrEmpty()) {

            // Deep-link tab keys are mapped to the shown tab titles
            when (tabName) {
                "course" -> {
                    tabName = getString(R.string.courses)
                }
                "payment" -> {
                    tabName = getString(R.string.drawer_option_payments)
                }
                "batch" -> {
                    tabName = getString(R.string.batches)
                }
                "assignment" -> {
                    tabName = getString(R.string.assignments)
                }
            }
            val tabPos = tabsAdapter?.getTabPosition(tabName?.lowercase(Locale.getDefault()))
            // Switches pages only when the lookup does not return -1, so an unknown tab name
            // leaves the first page selected.
            if (tabPos != -1) pager.setCurrentItem(tabsAdapter?.getTabPosition(tabName?.lowercase(Locale.getDefault())) ?: 0)

        }
        // Attaching the TabLayout after setting the current item keeps the selected tab indicator
        // in step with the pager.
        findViewById<TabLayout>(R.id.profileTabs).setupWithViewPager(pager)

        // Loads the page shown first, which may never pass through onPageSelected; an empty
        // adapter skips this.
        tabsAdapter?.takeIf { it.count > 0 }?.also {
            val fragment = it.getItem(binding.viewPagerProfileTabs.currentItem)
            (fragment as? BaseFragment)?.takeIf { baseFragment -> !baseFragment.isDataLoaded()}?.apply {
                this.loadData()
            }
        }
        binding.chatButton.setOnClickListener { onChatClick(it) }

        // Maps the numeric type to a role; any unknown value becomes GUEST, which adds no
        // role-specific entries to the more-options sheet.
        metaData?.let {
            profileUserRoleType = when (it.type) {
                UserRole.STUDENT.value -> UserRole.STUDENT
                UserRole.PARENT.value -> UserRole.PARENT
                UserRole.TUTOR.value -> UserRole.TUTOR
                else -> UserRole.GUEST
            }

        }
    }

    /**
     * Shows the FAB only for a BatchProgressFragment when the user can manage batches or edit
     * profiles, and still keeps it hidden if a tab asked for that through onFabStateChanged.
     */
    private fun updateFabForFragment(fragment: Fragment?) {
        if (binding.fab != null) {
            if (fragment is BatchProgressFragment && (presenter.canManageBatches() || isProfileEditable())) {
                isBatchTabShown = true
                if (isFabHidden) binding.fab.hide()
                else binding.fab.show()
                // The listener is set again on each page change and captures this fragment, so a
                // click always goes to the batch tab that was shown.
                binding.fab.setOnClickListener { onBatchFabClick(fragment, it) }
            } else {
                isBatchTabShown = false
                binding.fab.hide()
            }
        }
    }

    override fun onNameUpdated(name: String) {
        binding.tvName.text = name
    }

    override fun onProfilePictureDeleted() {
        WebEngageTracker.trackEvent("Profile_Delete Picture Done", hashMapOf(), this@UserProfileActivity)
        profilePictureChanged = true
        showToast(getString(R.string.profile_image_removed))
        // Clearing the url hides the delete entry and stops the viewer opening; loadImage with ""
        // and the name falls back to whatever ImageUtils shows without an image.
        metaData?.imageUrl = ""
        ImageUtils.loadImage(binding.profilePicture, "", metaData?.name)
    }

    /**
     * Only records the url and flags the change; the header image was already set from the picked
     * file in onActivityResult.
     */
    override fun onProfilePictureUpdated(url: String) {
        profilePictureChanged = true
        showToast(getString(R.string.profile_image_updated))
        metaData?.imageUrl = url
    }

    override fun onActiveStatusChanged(status: Int) {
        metaData?.isActive = status
    }

    /**
     * Answer to the request made in openImagePicker; the picker reopens only when both permissions
     * were granted, otherwise a snackbar explains why.
     */
    override fun onPermissionResult(requestCode: Int, isAllGranted: Boolean) {
        if (!isAllGranted) showSnackbar(R.string.camera_storage_permission_alert)
        else openImagePicker()
    }

    override fun closeScreen() {
        finish()
    }

    /**
     * This overload leaves the lookup to the presenter, which may then call the BatchList overload
     * below.
     */
    override fun openAttendance(batchCode: String?, student: StudentBaseModel) = presenter.openAttendance(batchCode, student)

    /**
     * Passes the batch id, code, created date and the student to the attendance screen as extras.
     */
    override fun openAttendance(batch: BatchList, student: StudentBaseModel) {
        startActivity(Intent(this, StudentAttendanceActivity::class.java)
            .putExtra("PARAM_BATCH_ID", batch.batchId).putExtra("PARAM_BATCH_CODE", batch.batchCode)
            .putExtra("PARAM_BATCH_CREATED_DATE", batch.createdDate).putExtra("PARAM_STUDENT", student))
    }

    /**
     * Stores the hidden flag first so updateFabForFragment respects it when the user returns to a
     * batch tab.
     */
    override fun onFabStateChanged(hidden: Boolean) {
        if (binding.fab != null) {
            isFabHidden = hidden
            if (isBatchTabShown && !hidden) binding.fab.show()
            else binding.fab.hide()
        }
    }

    /**
     * Uploads the picked file; on success the returned attachment url is sent to the presenter for
     * the profile's userId.
     */
    private fun uploadProfilePicture(file: File) {
        var task = FileUploadTask(file, presenter.getDataManager())
        task.setUploadCallback(object : UploadCallback {
            override fun onProgress(progress: Long) {
                onProgressChanged(progress)
            }

            // Nothing happens without metaData, because the update needs metaData's userId.
            override fun onSuccess(attachment: Attachment) {
                hideLoading()
                metaData?.apply {
                    presenter.updateProfilePicture(attachment.url, this.userId)
                }
            }

            override fun onError(exception: Exception) {
                // Error handling goes through the handler queue; if the screen was destroyed,
                // onDestroy has removed it and no toast appears.
                handler?.post {
                    hideLoading()
                    exception.printStackTrace()
                    showToast(getString(R.string.error_uploading_profile_pic))
                }
            }

            private fun onProgressChanged(progress: Long) {}

        })
        task.execute()
    }

    /**
     * The loading indicator is shown before the size check and hidden again on rejection, so no
     * upload starts for a file that fails isValidSize.
     */
    private fun handlePickedPicture(path: String) {
        val file = File(path)
        showLoading()
        if (!FileUtils.isValidSize(file)) {
            hideLoading()
            showToast(getString(R.string.profile_pic_should_be_1_10mb))
        } else {
            uploadProfilePicture(file)
        }
    }

    override fun onBottomSheetItemSelected(item: MyBottomSheetDTO, tag: String?) {
        when (item.actionType) {
            10 -> openImagePicker()
            // Deleting is done by sending an empty url to the presenter for this profile's userId.
            11 -> {
                metaData?.apply {
                    presenter.updateProfilePicture("", this.userId)
                }
            }
            20 -> ErrorLogger.sendSms(this, metaData?.mobile)
            21 -> ErrorLogger.sendEmail(this, metaData?.email)
            // Same tracked call as the toolbar call item: the event is logged before dialling
            // metaData's mobile.
            24 -> {
                trackEvent("profile_call_click")
                ErrorLogger.makeCall(this, metaData?.mobile)
            }
            // The parent screens: add one to this student, or edit this parent.
            25 -> startActivity(Intent(this, AddEditParentActivity::class.java)
                .putExtra(AddEditParentActivity.EXTRA_STUDENT_ID, metaData?.userId ?: -1))
            // Opens the parent editor prefilled with the viewed parent's id, name, number and
            // email; the id falls back to -1 without metaData.
            26 -> startActivity(Intent(this, AddEditParentActivity::class.java)
                .putExtra(AddEditParentActivity.EXTRA_PARENT_ID, metaData?.userId ?: -1)
                .putExtra(AddEditParentActivity.EXTRA_USER_NAME, metaData?.name)
                .putExtra(AddEditParentActivity.EXTRA_USER_NUMBER, metaData?.mobile)
                .putExtra(AddEditParentActivity.EXTRA_USER_EMAIL, metaData?.email))
            22 -> presenter.toggleActiveStatus(metaData?.studentId ?: -1,metaData?.isActive ?: -1)
            23 -> {
                bottomSheet?.dismiss()
                val dialog = ConfirmationDialog(this, 1, R.drawable.ic_delete_dialog,
                        getString(R.string.delete_confirmation),
                        getString(R.string.you_are_about_to_remove_name, metaData?.name ?: ""),
                        getString(R.string.remove_caps),
                        object : ConfirmationDialog.ConfirmDialogListener {
                            override fun onConfirm(requestCode: Int) {
                                presenter.removeUser(metaData?.userId ?: -1)
                            }

                            override fun onCancel(requestCode: Int) {

                            }
                        })
                dialog.show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the last uri of SELECTED_PHOTOS is used; since the picker is limited to one photo
        // that is the picked image.
        if (requestCode == 233 && resultCode == RESULT_OK) {
            if (data != null) {
                val photos = data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")
                if (photos?.size ?: 0 > 0) {
                    var pathList = data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")
                    val finalPath = pathList!!.last().toString()
                    val imagePath = FileUtils.getPathFromUri(this, finalPath)
                    // The header shows the picked image immediately, before the size check and
                    // upload in handlePickedPicture.
                    ImageUtils.loadImage(binding.profilePicture, imagePath)
                    imagePath?.let {
                        handlePickedPicture(it)
                    }
                }

            }
        }
    }

    /**
     * Both storage write and camera permissions are required because the picker allows camera
     * capture; the result arrives in onActivityResult.
     */
    private fun openImagePicker() {
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.CAMERA)) {
            onBeforePickFile()
            FilePicker
                .getInstance()
                .setMaxCount(1)
                .setActivityTheme(R.style.FilePickerTheme)
                .enableCameraSupport(true)
                .sortDocumentsBy(SortOrder.NAME)
                .pickPhoto(this)
        } else {
            // Request code 1 is answered in onPermissionResult.
            askPermissions(1, *presenter.getPermissionEnums(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA))
        }
    }

    /**
     * A type of -1 means no metadata, so nothing changes; otherwise it decides other-user mode and
     * the edit-picture icon, then rebuilds the menu.
     */
    private fun applyUserType(type: Int) {
        if (type == -1) return
        // Viewing your own profile never enables the menu or chat, even for an editing tutor.
        isOtherUserProfile = isProfileEditable() && presenter.getCurrentUser().id != userId
        binding.ediProfilePicture.visibility = if (!hasProfileEditPermission) View.GONE else View.VISIBLE
        invalidateOptionsMenu()
    }

    /**
     * Resizes the header for a collapse ratio from 0 (expanded) to 1 (collapsed): picture size,
     * paddings and name text size shrink linearly with the ratio.
     */
    private fun updateHeaderLayout(ratio: Float) {
        if (headerCollapseRatio == ratio) return
        // At ratio 0 the picture side is the full aya_72dp dimension; at ratio 1 the aya_48dp
        // dimension is taken off.
        val w = (resources.getDimension(R.dimen.aya_72dp) - ratio * resources.getDimension(R.dimen.aya_48dp)).toInt()
        binding.profilePictureContainer.layoutParams = LinearLayout.LayoutParams(w, w)
        // The edit icon disappears once the side is 120 px or less, and never shows without edit
        // permission.
        binding.ediProfilePicture.visibility = if (w > 120 && hasProfileEditPermission) View.VISIBLE else View.GONE

        val ep = (resources.getDimension(R.dimen.aya_72dp) - ratio * resources.getDimension(R.dimen.aya_56dp)).toInt()
        val es = (ratio * resources.getDimension(R.dimen.aya_40dp)).toInt()
        val statusView = binding.headerContainer
        statusView.setPadding(es, ep, 0, 0)

        val np = (resources.getDimension(R.dimen.aya_24dp) - ratio * resources.getDimension(R.dimen.ayp_8dp)).toInt()
        val namePadding = binding.nameContainer
        namePadding.setPadding(np, 0, 0, 0)

        // Text size runs from 20 at ratio 0 to 16 at ratio 1; the extra info stays visible while
        // it is above 16.7, that is while ratio is below 0.825.
        val ts = 20f - (4*ratio)
        binding.tvName.textSize = ts
        binding.extraInfoLayout.visibility = if (ts > 16.7) View.VISIBLE else View.GONE
        headerCollapseRatio = ratio
    }

    /**
     * True only for a tutor who can edit profiles; it feeds other-user mode and the FAB rule.
     */
    private fun isProfileEditable(): Boolean = (presenter?.isTutor() == true && presenter?.canEditProfiles() == true)

    override fun onBackPressed() {
        // With a changed picture the caller receives the new url under "img_url"; otherwise back
        // behaves normally.
        if (profilePictureChanged) {
            val intent = Intent()
            intent.putExtra("img_url", metaData?.imageUrl)
            setResult(RESULT_OK, intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    private fun injectDependencies() {
        getActivityComponent().inject(this)
        // Attaching the view right after injection lets the presenter call back into this screen
        // during the fetch started in onCreate.
        presenter.attachView(this)
    }

    /**
     * Every event carries the screen name; tutors also send their tutor id.
     */
    private fun trackEvent(eventName: String) {
        val properties = hashMapOf<String, Any>(
            "screen_name" to "user_profile_screen"
        )
        if (presenter.isTutor()) {
            properties["tutor_id"] = presenter.getDataManager().getTutorId()
        }
        Analytics.trackEvent(
            eventName,
            properties,
            this@UserProfileActivity
        )
    }

    private fun onAppBarOffsetChanged(appBarLayout: AppBarLayout, offset: Int) {
        // The offset runs from 0 to minus the scroll range, so -150 with a range of 300 gives a
        // ratio of 0.5.
        updateHeaderLayout(abs(offset.toFloat() / appBarLayout.totalScrollRange.toFloat()))
    }

    private fun onChatClick(v: View) {
        trackEvent("profile_chat_click")
        metaData?.run {
            // Missing name and image fall back to empty strings; without metaData the chat does
            // not open.
            openChatWindow(this.name ?: "", this.userId, this.imageUrl ?:  "")
        }
    }

    private fun openChatWindow(userName: String, id: Int, profile: String) {
        val intent = Intent(this, ChatWindowActivity::class.java)
        val participant = DbParticipant()
        participant.name = userName
        participant.userId = id
        participant.imageUrl = profile
        // The chat window receives the participant as a parcel under "Participant_Parcel".
        intent.putExtra("Participant_Parcel", participant)
        startActivity(intent)
    }

    /**
     * Only set up as the FAB click for a BatchProgressFragment, so the cast holds for every click.
     */
    private fun onBatchFabClick(fragment: Fragment, v: View) {
        (fragment as BatchProgressFragment).onFabClick()
    }

}
