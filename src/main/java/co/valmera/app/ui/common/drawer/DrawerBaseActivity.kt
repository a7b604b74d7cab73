/*
 * Abstract base activity that builds the navigation drawer for the signed-in role (tutor, student,
 * parent or guest), loads user and organization details, and runs the in-app APK update flow. A
 * subclass must call setDrawerBinding before initDrawer, because initDrawer reads binding.root;
 * initDrawer then resolves the role, fills the header, builds the option list and subscribes to
 * the view model's LiveData. When organization details load, checkApkUpdate either starts
 * handleUpdate or shows a sheet asking to allow installs from unknown sources. Later sheet
 * callbacks tell the two sheets apart by which reference is non-null: apkUpdateSheet for the
 * unknown-sources sheet, viewModel.apkUpdateBottomSheet for the update sheet. onResume and the
 * refresh LiveData both rebuild the header and options from current view-model state.
 */
package co.valmera.app.ui.common.drawer

import co.valmera.app.utils.analytics.Analytics
import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.ui.updateApk.ApkUpdateUtils as ApkUpdateHelper
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.base.ActiveSurveyData
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.drawer.DrawerOptionsModel
import co.valmera.app.data.model.login_signup_otp.GuestLoginDetails
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.login_signup_otp.ParentLoginDetails
import co.valmera.app.data.model.login_signup_otp.StudentLoginDetails
import co.valmera.app.data.model.login_signup_otp.TutorLoginDetails
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.BaseHomeActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.offline.manager.OfflineManager
import co.valmera.app.ui.common.offline.player.ExoPlayerActivity
import co.valmera.app.ui.parent.linkstudent.SearchStudentActivity
import co.valmera.app.ui.tutor.feemanagement.PaymentsActivity
import co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity
import co.valmera.app.ui.updateApk.ApkUpdateBottomSheetFragment
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.ImageUtils
import co.valmera.app.utils.RevolveTextView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.webengage.sdk.android.UserProfile
import com.webengage.sdk.android.WebEngage
import co.valmera.app.config.ConfigProvider
import co.valmera.app.databinding.CommonDrawerBinding


import co.valmera.app.utils.DeeplinkNavigator
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.PermissionUseCase
import co.valmera.app.ui.base.ResourceError
import co.valmera.app.ui.updateApk.ApkUpdateSheetListener
import co.valmera.app.utils.ViewUtils
import co.valmera.app.ui.parent.home.ParentHomeViewModel
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

/**
 * DrawerBaseActivity
 *
 * Base activity that sets up the navigation drawer: the header for the logged-in
 * user role, the drawer options and the APK update flow.
 */
abstract class DrawerBaseActivity : BaseActivity(), ApkUpdateSheetListener {

    /**
     * Supplied by the subclass; every drawer step and both result-launcher callbacks read role,
     * organization and update state through it.
     */
    abstract val viewModel: ParentHomeViewModel
    /**
     * Filled at the end of initDrawer from the application; the offline-sync SUCCESS observer
     * passes whatever this holds when that result is delivered.
     */
    var offlineSyncManager: OfflineManager? = null

    private var drawerLayout: DrawerLayout? = null
    private var toolbar: Toolbar? = null
    private lateinit var rootView: View
    private lateinit var binding: CommonDrawerBinding
    private var drawerOptionsAdapter: DrawerOptionsAdapter? = null
    /**
     * Only the details field matching the resolved role is assigned; the others keep their
     * previous value, which may be null.
     */
    protected var tutorDetails: TutorLoginDetails? = null
    protected var studentDetails: StudentLoginDetails? = null
    protected var parentDetails: ParentLoginDetails? = null
    protected var guestDetails: GuestLoginDetails? = null

    /**
     * Non-null only while the unknown-sources sheet from checkApkUpdate is showing;
     * onSheetDismissed and onInstallActionClicked use this to pick their branch.
     */
    private var apkUpdateSheet: ApkUpdateBottomSheetFragment? = null

    /**
     * Set by resolveUserRole; stays null, or keeps its last value, when the view model reports a
     * type that matches no role.
     */
    var userType: AppConstants.UserRole? = null

    /**
     * Either installs an already downloaded APK or shows an update sheet, depending on the
     * force-update flag (0 or 1) and on whether the call came from the automatic version check.
     */
    fun handleUpdate(forceUpdateStatus: Int, fromVersionCheck: Boolean = false) {
        viewModel.setFromVersionCheck(fromVersionCheck)
        // The optional-update flag is true only for status 0 reached through the version check,
        // never for a manual tap.
        viewModel.getOptionalUpdateLiveData().setValue(ViewUtils.isZero(forceUpdateStatus) && fromVersionCheck)

        // Direct install needs all four: status 0, an APK already downloaded,
        // install-from-unknown-sources allowed, and storage permission.
        if (ViewUtils.isZero(forceUpdateStatus) && viewModel.getDataManager().hasDownloadedApk()
            && ApkUpdateHelper.canInstallApks() && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ApkUpdateHelper.downloadAndInstall(
                viewModel.getDataManager().getDownloadedApkVersion(),
                viewModel.getDataManager().getDownloadedApkUrl(),
                viewModel.apkUpdateBottomSheet,
                this,
                this
            )
        } else if (ViewUtils.isZero(forceUpdateStatus) && viewModel.shouldShowUpdateReminder()
            || ViewUtils.isOne(forceUpdateStatus) || ViewUtils.isFalse(fromVersionCheck)) {
            // The sheet is kept on the view model, so onSheetDismissed and onInstallActionClicked
            // can see that an update sheet is active.
            viewModel.apkUpdateBottomSheet = ApkUpdateHelper.createUpdateSheet(forceUpdateStatus, this, this, false)
            viewModel.apkUpdateBottomSheet?.showSheet(
                DrawerBaseActivity::class.java.name,
                this
            )
        }
    }
    /**
     * Registers all four observers with this activity as lifecycle owner; called once from
     * initDrawer, so calling it again would add duplicate observers.
     */
    private fun observeViewModel() {

        // ── Offline Sync State ──────────────────────────────────────
        viewModel.getOfflineSyncLiveData().observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> {
                    showLoading()
                }

                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    if (viewModel.isStudentLoggedIn()) {
                        println("Offline Sync: Drawer Base Activity")
                        // Only students get the offline manager passed to the view model once sync
                        // succeeds.
                        viewModel.setOfflineManager(offlineSyncManager)
                    }
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                }

                else -> {}
            }
        }

        // ── Refresh Trigger ─────────────────────────────────────────
        viewModel.getRefreshDrawerLiveData().observe(this) { shouldRefresh ->
            if (shouldRefresh == true) {
                // Null or false values are ignored; only an explicit true rebuilds the drawer.
                refreshDrawerUi()
            }
        }

        // ── Org Details State ───────────────────────────────────────
        viewModel.getOrgDetailsLiveData().observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.SUCCESS -> {
                    // onOrgDetailsFetched is skipped while the application-wide flag is already
                    // set, so repeated org-detail deliveries do not repeat that step.
                    if(!ValmeraApplication.isOrgDetailsHandled){
                        viewModel.onOrgDetailsFetched()
                    }
                    (resource.data as OrgDetailsResponse?)?.orgDetailsData
                        ?.organizationDetails?.let {
                            // Applies the organization's web-socket setting before saving the
                            // details, whenever organization details are present.
                            viewModel.setWebSocketEnabled(it.isWebSocketEnabled)
                        }
                    (resource.data as OrgDetailsResponse?)?.orgDetailsData
                        ?.organizationDetails?.let { details ->
                            viewModel.saveOrganizationDetails(details)
                            // Runs on every successful org-details delivery, so the update check
                            // and its sheets can appear again after a refetch.
                            checkApkUpdate(details)
                            // Guests and the unset type -1 are not registered with the analytics
                            // user profile.
                            if (viewModel.getUserType() != AppConstants.UserRole.GUEST.value
                                && viewModel.getUserType() != -1) {
                                setupWebEngageUser()
                            }
                        }
                    if (viewModel.isStudentLoggedIn()){
                        val isSurveyEnabled = (resource.data as OrgDetailsResponse?)
                            ?.orgDetailsData?.organizationDetails?.surveyEnabled
                        // The survey is requested only when surveyEnabled is 1 and the launching
                        // intent has no "OPEN_TRIAL_CLASS_REQUEST" extra.
                        if (ViewUtils.isOne(isSurveyEnabled) && !intent.hasExtra(
                                "OPEN_TRIAL_CLASS_REQUEST")) viewModel.fetchActiveSurvey()
                    }
                    // Runs on every success, whether or not the organization details were null.
                    setupFlyyKeys()
                }
                else -> {}
            }
        }

        // ── Active Survey ───────────────────────────────────────────
        viewModel.getActiveSurveyLiveData().observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> {
                    // The check avoids opening a second loader when one is already showing.
                    if (!isLoadingShown()) showLoading()
                }

                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    val deeplink = (resource.data as ActiveSurveyData?)?.deeplink
                    deeplink?.let {
                        // A survey that returns a deeplink navigates right away, using the current
                        // user type.
                        DeeplinkNavigator.navigate(this, it, viewModel.getUserType())
                    }
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                    // Only a ResourceError carrying a retrofit exception with a message produces a
                    // toast; other errors just hide the loader.
                    val error = (resource.error as? ResourceError)?.retrofitException?.errorMessage
                    error?.let { showToast(it) }
                }

                else -> {}
            }
        }
    }



    /**
     * Reloads the header photo for tutor, student or parent; guests and an unset role leave the
     * photo unchanged.
     */
    fun updateHeaderUser() {
        val user = when (userType) {
            AppConstants.UserRole.TUTOR   -> tutorDetails?.user
            AppConstants.UserRole.STUDENT -> studentDetails?.user
            AppConstants.UserRole.PARENT  -> parentDetails?.user
            else                          -> null
        }
        if (user != null) {
            // Prefers the view model's stored image URL; otherwise passes an empty URL together
            // with the user's name.
            if (ViewUtils.isNotEmpty(viewModel.getUserImageUrl()))
                ImageUtils.loadImage(binding.ivProfilePic, viewModel.getUserImageUrl(), user.name)
            else
                ImageUtils.loadImage(binding.ivProfilePic, "", user.name)
        }

    }

    companion object {
        init {
            // Runs when the companion is initialized and turns on AppCompat vector drawables from
            // resources for the whole process.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

    /**
     * Registered in a property initializer so it exists before the activity starts, as
     * ActivityResult registration requires; it is launched from openUnknownSourceSettings.
     */
    private val apkDownloadLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // User returned from settings — re-trigger the install flow
            val latestVersion = viewModel.getOrganizationDetails()?.latestApkVersion
            // Retries the install with the organization's latest version and URL after the user
            // returns from the install-permission settings with RESULT_OK.
            ApkUpdateHelper.downloadAndInstall(
                latestVersion,
                viewModel.getOrganizationDetails()?.apkURL,
                viewModel.apkUpdateBottomSheet,
                this,
                this
            )
        }
    }

    /**
     * Launched from onInstallActionClicked for the unknown-sources sheet; on RESULT_OK it closes
     * that sheet and clears the reference that marks it as active.
     */
    private val unknownSourcesLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            apkUpdateSheet?.dismiss()
            apkUpdateSheet = null
        }
    }

    private fun showChildrenPicker() {
        // A parent with a null children list gets no picker at all.
        val childList = viewModel.getCurrentParentDetails().children ?: return
        // Sets signedUp to 1 on every child object before it goes to the fragment.
        childList.forEach { it.signedUp = 1 }

        val childrenFragment = DrawerChildrenFragment()
        val bundle = Bundle()
        bundle.putParcelableArrayList("param_list", childList)
        childrenFragment.arguments = bundle
        // The first lambda handles a picked child, the second a cancel.
        childrenFragment.setListeners(
            { studentBaseModel -> onChildSelected(childrenFragment, studentBaseModel) },
            { onChildSwitchCancelled(childrenFragment) }
        )
        childrenFragment.show(supportFragmentManager, DrawerChildrenFragment.getTag())
    }

    private fun onChildSelected(fragment: DrawerChildrenFragment, selectedChild: StudentBaseModel) {
        // Picking a different child stores the new id and restarts from the login landing screen;
        // picking the child already selected only closes the picker.
        if (viewModel.getSelectedStudentId() != selectedChild.studentId) {
            viewModel.setSelectedStudentId(selectedChild.studentId)
            startActivity(LoginLandingActivity.createIntent(this))
        } else {
            fragment.dismiss()
        }
    }

    /**
     * Cancelling the picker leads on to the student search screen.
     */
    private fun onChildSwitchCancelled(fragment: DrawerChildrenFragment) {
        fragment.dismiss()
        openSearchStudent()
    }

    private fun openSearchStudent() {
        val intent = Intent(this, SearchStudentActivity::class.java).apply {
            // Lets the search screen allow navigation back.
            putExtra("param_can_go_back", true)
        }
        startActivity(intent)
    }

    /**
     * Tutors and users for whom isStudent() is true open payments directly.
     */
    fun openPayments() {
        // Parents without linked students get a toast. Guest and unknown roles return without
        // opening anything.
        val intent = if (viewModel.isParentLoggedIn()) {
            if (viewModel.hasLinkedStudents()) {
                Intent(this, PaymentsActivity::class.java)
            } else {
                showToast(getString(R.string.please_link_student_first))
                return
            }
        } else if (viewModel.isTutorLoggedIn() || viewModel.isStudent()) {
            Intent(this, PaymentsActivity::class.java)
        } else {
            return
        }
        startActivity(intent)
    }

    fun openSmsRecharge() {
        if (viewModel.isTutorLoggedIn()) {
            val intent = Intent(this, SmsRechargeActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * API 26 and later open the per-app unknown-sources screen for this package; older versions
     * open the general security settings.
     */
    private fun openUnknownSourceSettings(dialogInterface: DialogInterface, which: Int) {
        val intent = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = "package:$packageName".toUri()
                }
            }
            else -> {
                Intent(Settings.ACTION_SECURITY_SETTINGS)
            }
        }
        // The result returns to apkDownloadLauncher, which restarts the download on RESULT_OK.
        apkDownloadLauncher.launch(intent)
    }

    private fun dismissDialog(dialog: AlertDialog, dialogInterface: DialogInterface) {
        dialog.dismiss()
    }

    private fun onGuestSignupClick() {
        // An analytics failure is only logged and does not stop the navigation below.
        try {
            Analytics.trackEvent("guest_signup_click", HashMap<String, Any>(), this)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
        drawerLayout?.closeDrawers()

        // Guest signup uses the deeplink navigator with the login-registration screen and level_0,
        // sent with the guest role.
        val deeplinkModel = DeeplinkModel().apply {
            screen = "UTIL_LOGIN_REGISTRATION"
            paramOne = "level_0"
        }
        DeeplinkNavigator.navigate(this, deeplinkModel, AppConstants.UserRole.GUEST.value)
    }

    // ─── Public API ────────────────────────────────────────────────────────────

    fun setDrawerLayout(layout: DrawerLayout) {
        this.drawerLayout = layout
    }

    fun setToolbar(toolbar: Toolbar?) {
        this.toolbar = toolbar
    }

    fun setRootView(rootView: View) {
        this.rootView = rootView
    }

    fun setDrawerBinding(binding: CommonDrawerBinding) {
        this.binding = binding
    }

    /**
     * Order matters: the role must be resolved before the header and options read it, and the
     * binding must already be set or binding.root throws.
     */
    open fun initDrawer(layout: DrawerLayout?, toolbar: Toolbar?) {
        // A null layout keeps any drawer layout set earlier through setDrawerLayout.
        if (layout != null) setDrawerLayout(layout)
        setToolbar(toolbar)
        setRootView(binding.root)

        resolveUserRole()
        setupDrawerToggle()
        updateNavHeader()
        setupDrawerOptions()
        setupClickListeners()
        observeViewModel()
        // When the launching intent carries both user-details and org-details JSON, they are
        // parsed locally and no network fetch is made.
        if(ViewUtils.isNotEmpty(intent.getStringExtra("PARAM_IS_USER_DETAILS_RESPONSE")) &&
            ViewUtils.isNotEmpty(intent.getStringExtra("PARAM_IS_ORG_DETAILS_RESPONSE"))){
            try {
                val userDetailResponse = intent.getStringExtra("PARAM_IS_USER_DETAILS_RESPONSE")
                // Gson parses the org JSON into OrgDetailsResponse; JsonParser needs the user JSON
                // to be a JSON object, and anything else throws into the catch below.
                val orgDetailResponse = Gson().fromJson(
                    intent.getStringExtra("PARAM_IS_ORG_DETAILS_RESPONSE"),
                    OrgDetailsResponse::class.java
                )
                val userDetailsModel = viewModel.parseUserDetails(
                    JsonParser.parseString(userDetailResponse).asJsonObject
                )
                // If the view model cannot build a user model, the details are fetched from the
                // server instead.
                if(userDetailsModel != null){
                    viewModel.setUserAndOrgDetails(userDetailsModel, orgDetailResponse)
                    setupFlyyKeys()
                }else viewModel.fetchUserAndOrgDetails()

            }catch (e: Exception){
                // Any parse failure falls back to a fetch.
                viewModel.fetchUserAndOrgDetails()
                e.printStackTrace()
            }

        }else viewModel.fetchUserAndOrgDetails()
        // Tutor data syncs only when the view model reports it is needed.
        if(viewModel.isTutorLoggedIn() && viewModel.isSyncRequired()) viewModel.syncTutorData()
        offlineSyncManager = (application as ValmeraApplication).getOfflineManager()
    }

    private fun setupDrawerToggle() {
        // Anonymous subclass of the toggle, so opening and closing the drawer also redraw the
        // options menu and the hamburger icon.
        val toggle = object : ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar,
            R.string.drawer_open,
            R.string.drawer_close
        ) {
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                invalidateOptionsMenu()
                syncState()
            }

            override fun onDrawerClosed(view: View) {
                super.onDrawerClosed(view)
                invalidateOptionsMenu()
                syncState()
            }
        }
        // With no drawer layout the toggle is not attached to anything, but syncState still runs.
        drawerLayout?.addDrawerListener(toggle)
        toggle.syncState()
        // Turned off so the option list scrolls together with the drawer's outer container.
        binding.rvDrawerOptions.isNestedScrollingEnabled = false
    }

    private fun setupClickListeners() {
        binding.layoutShareApp.setOnClickListener { onUpdateStoreClick() }
        binding.layoutGuestShareApp.setOnClickListener { onStoreLinkClick() }
        binding.layoutSwitchChild.setOnClickListener { onChildSwitchClick() }
        // The get-premium row only closes the drawer.
        binding.layoutGetPremium.setOnClickListener { onCloseDrawerClick() }
        binding.layoutUpdateApp.setOnClickListener { onForceUpdateClick() }
    }

    // ─── Interaction Handlers ──────────────────────────────────────────────────

    private fun onUpdateStoreClick() {
        openAppStore()
    }

    private fun onStoreLinkClick() {
        openAppStore()
    }

    private fun onChildSwitchClick() {
        showChildrenPicker()
    }

    private fun onCloseDrawerClick() {
        closeDrawer()
    }

    /**
     * Uses the stored force flag and the default fromVersionCheck false, so handleUpdate always
     * shows the update sheet; it does nothing when organization details are missing.
     */
    private fun onForceUpdateClick() {
        viewModel.getCurrentOrganizationDetails()?.let {
            handleUpdate(it.isForceUpdateAPKEnabled)
        }
    }

    private fun openAppStore() {
        val appUrl = viewModel.getCurrentOrganizationDetails()?.appUrl
        // A null or empty organization app URL falls back to the Play Store details page for this
        // package.
        if (appUrl.isNullOrEmpty()) {
            ErrorLogger.openUrl(
                this,
                "https://play.google.com/store/apps/details?id=${applicationContext.packageName}"
            )
        } else {
            ErrorLogger.openUrl(this, appUrl)
        }
    }

    private fun closeDrawer() {
        drawerLayout?.closeDrawers()
    }

    // ─── Role & Data Logic ─────────────────────────────────────────────────────

    private fun resolveUserRole() {
        // No else branch, so an unmatched type such as -1 leaves userType and every details field
        // as they were.
        when (viewModel.getUserType()) {
            AppConstants.UserRole.TUTOR.value -> {
                userType = AppConstants.UserRole.TUTOR
                tutorDetails = viewModel.getCurrentTutorDetails()

            }

            AppConstants.UserRole.STUDENT.value -> {
                userType = AppConstants.UserRole.STUDENT
                studentDetails = viewModel.getCurrentStudentDetails()

            }

            AppConstants.UserRole.PARENT.value -> {
                userType = AppConstants.UserRole.PARENT
                parentDetails = viewModel.getCurrentParentDetails()
            }

            AppConstants.UserRole.GUEST.value -> {
                userType = AppConstants.UserRole.GUEST
                guestDetails = viewModel.getCurrentGuestDetails()
            }
        }
    }

    /**
     * Sets visibility for every role-dependent view on each call, because refreshDrawerUi runs it
     * again on every resume.
     */
    private fun updateNavHeader() {
        // ── Common ────────────────────────────────────────────────────
        binding.layoutShareApp.visibility = ViewUtils.toVisibility(
            viewModel.getOrganizationDetails()?.isShareOnFacebookVisible?.let { ViewUtils.isOne(it) }
        )
        // Guests always get the guest share row in place of the regular share row, whatever the
        // organization setting says.
        if (userType == AppConstants.UserRole.GUEST) {
            binding.layoutGuestShareApp.visibility = View.VISIBLE
            binding.layoutShareApp.visibility = View.GONE
        }

        when (userType) {
            // ── TUTOR ──────────────────────────────────────────────
            AppConstants.UserRole.TUTOR -> {
                tutorDetails?.user?.let {
                    binding.tvUserName.text = it.name
                    ImageUtils.loadImage(binding.ivProfilePic, it.imageUrl, it.name)
                }

                binding.layoutSwitchChild.visibility = View.GONE
                if (tutorDetails?.user?.bio.isNullOrEmpty()) binding.tvBio.visibility = View.GONE
                else {
                    binding.tvBio.visibility = View.VISIBLE
                    binding.tvBio.text = tutorDetails?.user?.bio
                }
                // Sub-admins get a purple tag with the sub-admin label; the tag is not reset for
                // other tutors.
                if (ViewUtils.isOne(tutorDetails?.user?.isSubAdmin)) {
                    binding.tvUserTag.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_purple)
                    binding.tvUserTag.text = getString(R.string.sub_admin)
                }
                // String?.equals returns false for a null premiumType, so a missing type goes down
                // the premium-status path; only "faculty" hides both premium rows.
                if (!tutorDetails?.premiumType.equals("faculty")) {
                    // premiumStatus 1 shows the formatted expiry and hides the upsell row; any
                    // other value shows the upsell row.
                    if (tutorDetails?.premiumStatus == 1) {
                        binding.layoutPremium.visibility = View.VISIBLE
                        binding.tvPremiumExpiry.text =
                            tutorDetails?.premiumExpiry?.toLong()?.let { DateUtils2.formatDate(
                                it, DateUtils2.DATE_FORMAT
                            ) }
                        binding.layoutGetPremium.visibility = View.GONE
                    } else {
                        binding.layoutPremium.visibility = View.GONE
                        binding.layoutGetPremium.visibility = View.VISIBLE
                    }
                } else{
                    binding.layoutGetPremium.visibility = View.GONE
                    binding.layoutPremium.visibility = View.GONE
                }
            }

            // ── STUDENT ────────────────────────────────────────────
            AppConstants.UserRole.STUDENT -> {
                studentDetails?.user?.let {
                    binding.tvUserName.text = it.name
                    ImageUtils.loadImage(binding.ivProfilePic, it.imageUrl, it.name)
                }

                binding.layoutSwitchChild.visibility = View.GONE
                studentDetails?.user?.let {
                    if (it.bio.isNullOrEmpty()) binding.tvBio.visibility = View.GONE
                    else {
                        binding.tvBio.visibility = View.VISIBLE
                        binding.tvBio.text = it.bio
                    }
                }
                binding.layoutPremium.visibility = View.GONE
                binding.layoutGetPremium.visibility = View.GONE
            }

            // ── PARENT ─────────────────────────────────────────────
            AppConstants.UserRole.PARENT -> {
                parentDetails?.user?.let {
                    binding.tvUserName.text = it.name
                    ImageUtils.loadImage(binding.ivProfilePic, it.imageUrl, it.name)
                }

                binding.layoutSwitchChild.visibility = View.VISIBLE

                binding.layoutPremium.visibility = View.GONE
                binding.layoutGetPremium.visibility = View.GONE

                // The bio line shows the child being viewed; when no child is selected or none
                // matches, the old picture and bio text stay.
                val selectedChild = findSelectedChild(viewModel.getCurrentParentDetails().children)
                if (selectedChild != null) {
                    ImageUtils.loadImage(binding.ivChildPic, selectedChild.imageUrl, selectedChild.name)
                    binding.tvBio.text =
                        getString(R.string.currently_viewing_student, selectedChild.name)
                }

            }

            AppConstants.UserRole.GUEST -> {
                guestDetails?.user?.let {
                    binding.tvUserName.text = it.name
                    ImageUtils.loadImage(binding.ivProfilePic, it.imageUrl, it.name)
                }

                binding.layoutSwitchChild.visibility = View.GONE
                binding.layoutGuestSignup.visibility = View.VISIBLE
                // The signup listener is set again on every refresh and replaces the previous one.
                binding.btnGuestSignup.setOnClickListener { onGuestSignupClick() }

                if (guestDetails?.user?.bio.isNullOrEmpty()) binding.tvBio.visibility = View.GONE
                else {
                    binding.tvBio.visibility = View.VISIBLE
                    binding.tvBio.text = guestDetails?.user?.bio
                }

                binding.layoutPremium.visibility = View.GONE
                binding.layoutGetPremium.visibility = View.GONE
            }
            else -> {}
        }
    }

    /**
     * -1 means no child is selected; otherwise returns the first child whose studentId matches, or
     * null.
     */
    fun findSelectedChild(childList: ArrayList<StudentBaseModel>): StudentBaseModel? {
        if (viewModel.getSelectedStudentId() == -1) return null
        for (child in childList) {
            if (child.studentId == viewModel.getSelectedStudentId()) return child
        }
        return null
    }

    private fun checkApkUpdate(organizationDetails: OrganizationDetails) {

        // The whole check is skipped unless the is_apk string resource reads as true.
        if (!ViewUtils.isTrue(getString(R.string.is_apk))) return
        // A new version needs compareVersions to return 1 against the hardcoded version string,
        // plus a non-empty APK URL.
        val isNewVersion =
            ViewUtils.isOne(ApkUpdateHelper.compareVersions(organizationDetails.latestApkVersion, "1.4.89.4"))
                    && ViewUtils.isNotEmpty(organizationDetails.apkURL)
        when {
            isNewVersion -> {
                binding.layoutUpdateAvailable.visibility = View.VISIBLE
                handleUpdate(organizationDetails.isForceUpdateAPKEnabled, true)
            }
            // When no update is available but installs from unknown sources are blocked and the
            // view model wants to ask, the permission sheet is shown.
            !ApkUpdateHelper.canInstallApks() && viewModel.shouldAskUnknownSources() -> {
                val sheet = ApkUpdateBottomSheetFragment.newInstance(
                    getString(R.string.allow_to_auto_update),
                    getString(R.string.allow_app_install_from_this_source),
                    null,
                    R.raw.unknown_source,
                    this,
                    AppConstants.TriState.NO.value,
                    true
                )
                // Storing the sheet here is what routes onSheetDismissed and
                // onInstallActionClicked to the unknown-sources branches.
                apkUpdateSheet = sheet
                sheet?.showSheet(BaseHomeActivity::class.java.simpleName, this)
            }
        }
    }


    /**
     * Called from initDrawer and on every refresh; each call creates a new adapter from the
     * current organization details.
     */
    fun setupDrawerOptions() {
        binding.rvDrawerOptions.setHasFixedSize(true)
        binding.rvDrawerOptions.layoutManager = LinearLayoutManager(this)
        val adapter = DrawerOptionsAdapter(this, viewModel.getOrganizationDetails())
        drawerOptionsAdapter = adapter
        adapter.setOnOptionClickListener(object : DrawerOptionsAdapter.OnOptionClickListener {
            override fun onOptionClick(drawerOptionsModel: DrawerOptionsModel?) {
                // Only options that have a deeplink are tracked and navigated; the drawer closes
                // after any tap.
                if (drawerOptionsModel?.deeplinkModel != null) {
                    trackEvent("sidepanel_particular_tab_click", drawerOptionsModel.displayName)
                    DeeplinkNavigator.navigate(
                        this@DrawerBaseActivity,
                        drawerOptionsModel.deeplinkModel, viewModel.getUserType()
                    )
                }
                drawerLayout?.closeDrawers()
            }
        })
        binding.rvDrawerOptions.adapter = adapter


        // Uses the organization's icon URL, with the launcher icon as fallback drawable.
        ImageUtils.loadImage(
            binding.ivAppIcon,
            viewModel.getOrganizationDetails()?.appIconUrl,
            ContextCompat.getDrawable(this, R.mipmap.ic_launcher)
        )
    }

    // ─── Analytics ─────────────────────────────────────────────────────

    private fun trackEvent(eventName: String, tabName: String?) {
        // Tracking failures are logged and never reach the drawer click handler.
        try {
            val hashMap = HashMap<String, Any>()
            // tutor_id is added only for tutors, and tab_name only when the option has a display
            // name.
            if (viewModel.isTutorLoggedIn()) hashMap["tutor_id"] = viewModel.currentUser.id
            tabName?.let { hashMap["tab_name"] = it }
            Analytics.trackEvent(eventName, hashMap, this)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }


    private fun setupFlyyKeys() {

        // Keys and user are handed to FlyyHelper only when the organization details contain
        // flyyOrgKeys.
        viewModel.getOrganizationDetails()?.flyyOrgKeys?.let { flyyOrgKeys ->
            FlyyHelper.setOrgKeys(flyyOrgKeys)
            FlyyHelper.setUser(viewModel.currentUser)
        }

    }

    private fun updateRevolveInfo() {
        val showCharCode = viewModel.getRevolveStatus()
        // Status 1 enables the overlay text for both RevolveTextView and ExoPlayerActivity; any
        // other value disables both.
        if (showCharCode == 1) {
            val cpUser = viewModel.currentUser
            // Names longer than 10 characters keep their first 9; for example, "ABCDEFGHIJK"
            // becomes "ABCDEFGHI", while a 10-character name stays whole.
            val name = if (cpUser.name.length > 10) cpUser.name.substring(0, 9) else cpUser.name

            var authString = name
            // An empty mobile number falls back to the email, giving "name:email" instead of
            // "name:mobile".
            if (cpUser.mobile.length > 0) authString += ":" + viewModel.currentUser.mobile
            else authString += ":" + viewModel.currentUser.email

            RevolveTextView.RevolveInfo.setRevolveText(authString)
            RevolveTextView.RevolveInfo.setRevolveEnabled(true)
            ExoPlayerActivity.setRevolveEnabled(true)
        } else {
            RevolveTextView.RevolveInfo.setRevolveEnabled(false)
            ExoPlayerActivity.setRevolveEnabled(false)
        }
    }
    /**
     * Refreshes drawer UI based on current role (called from onResume)
     */
    private fun refreshDrawerUi() {
        // The role must be resolved before the header reads it; the overlay setting is refreshed
        // last.
        resolveUserRole()
        updateNavHeader()
        setupDrawerOptions()
        updateRevolveInfo()
    }

    private fun setupWebEngageUser() {
        val webUser = WebEngage.get().user()
        val user = viewModel.currentUser
        val profile = UserProfile.Builder()
            .setFirstName(user.name)
            .setEmail(user.email)
            .setPhoneNumber(user.mobile)
            .build()
        // Logs in with the user id as a string before setting the profile and attributes, so they
        // attach to that user.
        webUser.login(user.id.toString())
        webUser.setUserProfile(profile)

        webUser.setAttribute("name", user.name)
        webUser.setAttribute("email", user.email)
        webUser.setAttribute("phone", user.mobile)
        webUser.setAttribute("cp_user_id", user.id)
        // Sends the parity of the user id as a boolean attribute.
        webUser.setAttribute("is_user_id_even", user.id % 2 == 0)
        webUser.setAttribute("user_type", user.type)
        webUser.setAttribute("org_code", ConfigProvider.getOrgCode())
        webUser.setAttribute("org_id", ConfigProvider.getOrgId().toInt())
        val details = viewModel.getOrgDataSource().getOrgDetails()
        // Organization attributes are sent only when the data source has stored details.
        if (details != null) {

            webUser.setAttribute("country_code", details.countryCode)
            webUser.setAttribute("is_international", details.isInternational)
            webUser.setAttribute("category", details.weCategory.orEmpty())
            webUser.setAttribute("cohort", details.weCohort.orEmpty())
            webUser.setAttribute(
                "is_blacklisted",
                details.weIsBlacklisted
            )
            webUser.setAttribute("is_store", details.weIsStore)
            webUser.setAttribute("is_sale", details.weIsSale)

            details.orgCreatedDate?.let {
                webUser.setAttribute(
                    "org_created_date",
                    Date(it.toLong())
                )
            }
        }

        val premiumType = viewModel.getCurrentTutorDetails().premiumType
        // premium_status is 1 only when the premium type is exactly "premium".
        val isPremium = premiumType == "premium"
        webUser.setAttribute("premium_status", if (isPremium) 1 else 0)

        // Set premium expiry if available
        viewModel.getCurrentTutorDetails().premiumExpiry?.let { expiry ->
            webUser.setAttribute("premium_expiry", Date(expiry.toLong()))
        }
        // Renewed flag is only sent for tutors
        if (viewModel.isTutorLoggedIn())
            // is_renewed is true when the stored renewal value is zero.
            webUser.setAttribute("is_renewed", ViewUtils.isZero(viewModel.getDataManager().getIsRenewed()))
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the header and options on every resume, so changes made on other screens show
        // up.
        refreshDrawerUi()
    }

    override fun onSheetDismissed() {
        when {
            // The unknown-sources sheet is checked first; if both references were set, only this
            // branch would run.
            apkUpdateSheet != null -> {
                viewModel.onUnknownSourceSheetDismissed()
                apkUpdateSheet = null
            }
            viewModel.apkUpdateBottomSheet != null -> {
                // Closing an update sheet can switch off future reminders and record when it was
                // closed, if the view model says so.
                if (viewModel.shouldDisableUpdateReminder()) {
                    viewModel.getDataManager().setUpdateReminderEnabled(false)
                    viewModel.getDataManager().setUpdateDismissedAt(System.currentTimeMillis())
                }
                viewModel.apkUpdateBottomSheet = null
            }
        }
    }


    override fun onInstallActionClicked() {
        when {
            // For the unknown-sources sheet the permission settings open only while installs are
            // still blocked; otherwise the check falls through to the update-sheet branch.
            apkUpdateSheet != null && !ApkUpdateHelper.canInstallApks() -> {
                val intent = when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                            data = "package:$packageName".toUri()
                        }
                    else ->
                        Intent(Settings.ACTION_SECURITY_SETTINGS)
                }
                unknownSourcesLauncher.launch(intent)
            }
            viewModel.apkUpdateBottomSheet != null ->
                requestInstallPermission(viewModel.getCurrentOrganizationDetails() ?: return)
        }
    }
    /**
     * With storage permission granted it goes straight to the install prompt; otherwise it asks,
     * and the answer arrives in onPermissionResult.
     */
    fun requestInstallPermission(organizationDetails: OrganizationDetails) {
        when {
            hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ->
                showApkInstallPrompt(organizationDetails)
            else ->
                askPermission(
                    PermissionUseCase.StoragePermission(
                        1028,
                        viewModel.getPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    )
                )
        }
    }
    override fun onPermissionResult(permissionUseCase: PermissionUseCase) {
        if (permissionUseCase is PermissionUseCase.StoragePermission) {
            // A grant continues to the install prompt using the stored organization details; a
            // denial shows a toast.
            if (permissionUseCase.isGranted()) {
                viewModel.getOrganizationDetails()?.let { showApkInstallPrompt(it) }
            } else showToast(getString(R.string.storage_permission_required))
        }
        // The base class is still called after local handling.
        super.onPermissionResult(permissionUseCase)
    }
    /**
     * Shows the settings dialog only while installs from unknown sources are blocked; otherwise it
     * starts the download and install at once.
     */
    fun showApkInstallPrompt(organizationDetails: OrganizationDetails) {
        val alertDialog = AlertDialog.Builder(this)
            .setCancelable(true)
            .setMessage(getString(R.string.enable_install_unknown_sources))
            .setPositiveButton(getString(R.string.settings_caps)) { dialogInterface, which ->
                openUnknownSourceSettings(dialogInterface, which)
            }
            .create()

        // Cancelling the dialog just dismisses it, with no further step.
        alertDialog.setOnCancelListener { dialogInterface -> dismissDialog(alertDialog, dialogInterface) }

        if (!ApkUpdateHelper.canInstallApks()) {
            alertDialog.show()
        } else {
            ApkUpdateHelper.downloadAndInstall(
                organizationDetails.latestApkVersion,
                organizationDetails.apkURL,
                viewModel.apkUpdateBottomSheet,
                this,
                this
            )
        }
    }


    /**
     * Renamed for the JVM because the viewModel property already compiles to a getViewModel()
     * getter; Kotlin callers still use getViewModel(), Java callers see homeViewModel().
     */
    @JvmName("homeViewModel")
    fun getViewModel(): ParentHomeViewModel = viewModel
}
