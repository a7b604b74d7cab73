/*
 * Provides the shared home-screen behaviour that concrete home activities extend. Once a subclass
 * supplies its binding, bottom tabs and three hooks, initHome wires crash reporting, in-app chat,
 * the toolbar, drawer, search, notification bell and floating button, then loads home data, reads
 * the install referrer and starts observing the view model. The observers drive the rest:
 * force-update results choose between a Play in-app update and a store dialog, user details may
 * hold the home behind a declaration dialog before proceedAfterPermission runs, and trial-class
 * results open deeplinks or offer logout. onResume re-checks updates, refreshes data, and handles
 * a trial-class intent once, using application-level flags shared across activities.
 */
package co.valmera.app.ui.base

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat

import co.valmera.app.ui.adapters.BatchDetailsPagerAdapter
import co.valmera.app.utils.analytics.Analytics
import co.valmera.app.utils.analytics.ReferralTracker
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.TrialClassDeeplinkDataModel
import co.valmera.app.data.model.antmedia.TrialClassDeeplinkErrorResponseModel
import co.valmera.app.data.model.antmedia.TrialLiveClassData
import co.valmera.app.data.model.base.ForceUpdateModel
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.login_signup_otp.UserLoginDetails
import co.valmera.app.data.model.tabs.BottomTabs
import co.valmera.app.data.model.utm.UtmModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.common.drawer.DrawerBaseActivity
import co.valmera.app.ui.common.notifications.recieve.NotificationPanelActivity
import co.valmera.app.ui.common.offline.download.OfflineDownloadActivity
import co.valmera.app.ui.common.splash.updateUtm.UtmUpdateService
import co.valmera.app.ui.tutor.home.batcheslist.allbatches.AllBatchesActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.ui.base.ResourceStatus as Status
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.freshchat.consumer.sdk.Freshchat
import com.freshchat.consumer.sdk.FreshchatConfig
import com.freshchat.consumer.sdk.FreshchatNotificationConfig
import com.freshchat.consumer.sdk.exception.MethodNotAllowedException
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import co.valmera.app.config.ConfigProvider
import co.valmera.app.databinding.HomeBinding
import co.valmera.app.databinding.PermissionDialogBinding
import co.valmera.app.utils.extensions.isGreaterThan
import co.valmera.app.utils.extensions.isNotEmpty
import co.valmera.app.utils.extensions.isOne
import co.valmera.app.utils.extensions.isTrue
import co.valmera.app.utils.extensions.toVisibility
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.DeeplinkNavigator
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.FreshchatCredentials
import co.valmera.app.utils.Logger
import co.valmera.app.utils.NotificationSupport
import rebus.permissionutils.PermissionEnum

import co.valmera.app.ui.updateApk.ApkUpdateUtils as VersionUtils
import java.net.URLDecoder
import android.content.Context
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Subclasses must provide binding and bottomTabs before initHome runs, because most methods here
 * read binding directly and onBackPressed reads bottomTabs.
 */
abstract class BaseHomeActivity : DrawerBaseActivity() {

    /**
     * Called from initHome after the toolbar and drawer are set up and before the search view
     * listeners are attached.
     */
    abstract fun initViews()

    /**
     * Runs on each click of the floating action button.
     */
    abstract fun onHomeTabAction()

    /**
     * Reached when user details carry no declaration, when the declaration was already accepted,
     * or when the user accepts it in the dialog. Until then, the subclass should not continue home
     * setup that depends on acceptance.
     */
    abstract fun proceedAfterPermission()

    /**
     * Single view binding that every screen element in this class is read from: toolbar, drawer,
     * search view, tabs, pager, bell, banner and retry layout.
     */
    abstract val binding: HomeBinding

    /**
     * When this is null or empty, back presses skip the tab-reset step and go straight to the
     * default back handling.
     */
    abstract val bottomTabs: ArrayList<BottomTabs>?

    var searchFilter: SearchFilter? = null

    companion object {

    }

    /**
     * Shared by the in-app update flow, the install-state listener and onResume. onResume only
     * creates it when it is null, so its in-progress update check runs only while no manager
     * exists yet.
     */
    private var appUpdateManager: AppUpdateManager? = null

    /**
     * Only registered for the non-forced update flow. When the download finishes, it shows the
     * restart dialog, which unregisters this listener again. onDestroy also unregisters it.
     */
    var installStateListener: InstallStateUpdatedListener =
        InstallStateUpdatedListener { installState ->
            if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                // Offers the user the chance to complete the installation now or later.
                showUpdateDownloadedDialog()
            }
        }

    /**
     * Kept as a field so the connection callback can read the referrer from it and end the
     * connection afterwards.
     */
    private var installReferrerClient: InstallReferrerClient? = null

    /**
     * Created on first access, so supportFragmentManager is only touched once the activity exists.
     * getPagerAdapter and the pagerAdapter property both return this one instance.
     */
    private val pagerAdapterLazy: Lazy<BatchDetailsPagerAdapter> =
        lazy {
            BatchDetailsPagerAdapter(
                supportFragmentManager
            )
        }

    /**
     * Used to resolve the current page title for search filtering and bell-click analytics.
     */
    fun getPagerAdapter(): BatchDetailsPagerAdapter = pagerAdapterLazy.value

    /** The chat with the tutor that the home was opened for: the conversation opens, or the app's error message shows. */
    protected fun observeChatDeeplink(resource: Resource<*>) {
        // LOADING, SUCCESS and ERROR each toggle the shared loading indicator. Any other status is
        // ignored.
        when (resource.status) {
            Status.LOADING -> showLoading()

            Status.SUCCESS -> {
                hideLoading()

                // Builds a deeplink by hand, so the chat screen opens through the same navigator
                // used for real notifications.
                val deeplinkWithNotification = DeeplinkModel()
                deeplinkWithNotification.screen = "CHAT_DETAILS"
                // The loaded data is cast to a nullable String. A non-String payload would throw
                // here rather than navigate.
                deeplinkWithNotification.paramFour = resource.data as String?
                deeplinkWithNotification.paramSource = "PARAM_IS_FROM_ON_APP_LINK"
                // No extra bundle is passed, so the navigator receives only the fields set above.
                DeeplinkNavigator.navigate(this, deeplinkWithNotification, null)
            }

            Status.ERROR -> {
                hideLoading()
                // Passes null, so the generic error handling of the base activity decides the
                // message.
                onError(null)
            }
            else -> {}
        }
    }

    private fun setupSearchView() {
        try {
            // The search view's inner text field is looked up by its platform id to recolour the
            // text. Any failure is only logged, so search still works with default colours.
            val textView = binding.searchView.findViewById<View>(R.id.search_src_text) as EditText
            textView.setTextColor(ContextCompat.getColor(this, R.color.white))
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
        // Opens the list of all batches starting at position 0.
        binding.llAllBatches.setOnClickListener { startActivity(AllBatchesActivity.createIntent(this@BaseHomeActivity, 0)) }
        binding.searchView.setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {

            // Returning false leaves submit handling to the SearchView default.
            override fun onQueryTextSubmit(s: String): Boolean {
                return false
            }

            // Each keystroke forwards the query together with the title of the currently selected
            // pager page, so the filter knows which tab is being searched. It returns true only
            // when a searchFilter is set; otherwise it returns false.
            override fun onQueryTextChange(s: String): Boolean {
                searchFilter?.run {
                    return if (searchFilter != null) {
                        searchFilter?.onSearchQuery(getPagerAdapter().getPageTitle(binding.viewPagerHome.currentItem).toString(), s)
                        true
                    } else false
                }
                return false
            }
        })

        // Closing search brings the tabs back. Returning false lets SearchView also run its own
        // close behaviour, such as clearing and iconifying.
        binding.searchView.setOnCloseListener {
            binding.tabLayout.visibility = View.VISIBLE
            false
        }
        // Hides the tabs while search is expanded. Together with the close listener, this keeps
        // tabs and search from showing at the same time.
        binding.searchView.setOnSearchClickListener {
            if (!binding.searchView.isIconified) {
                // hide tabs
                binding.tabLayout.visibility = View.GONE
            }
        }

    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
    }

    /**
     * Only acts when toUpdate equals the YES value. Below Lollipop, or when in-app update is
     * disabled, it falls back to comparing the built-in version string with the server's
     * versionName and shows the store dialog on any difference.
     */
    private fun handleForceUpdate(forceUpdate: ForceUpdateModel.ForceUpdate) {
        if (forceUpdate.toUpdate == AppConstants.TriState.YES.value) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (isVersionMismatch("1.4.89.4", forceUpdate.versionName)) {
                    showForceUpdateDialog(forceUpdate)
                }
            } else if (forceUpdate.isEnableInAppUpdate) {
                try {
                    startInAppUpdate(forceUpdate.isForceUpdate)
                } catch (e: Exception) {
                    ErrorLogger.logException(e)
                }
            } else if (isVersionMismatch("1.4.89.4", forceUpdate.versionName)) {
                showForceUpdateDialog(forceUpdate)
            }
        }
        // Cleared on every call, whatever the outcome, so onResume does not request the
        // force-update check again until something sets the flag back.
        ValmeraApplication.shouldCheckForceUpdate = false
    }

    private fun showPermissionAcceptance(userDetails: UserLoginDetails) {
        // The bell is shown to non-guests and to guests with notifications enabled. It is never
        // hidden here, so it stays visible if it was visible before.
        if (!viewModel.isGuestUser() || viewModel.isNotificationEnabledForGuest()) {
            binding.ivNotification.visibility = View.VISIBLE
        }
        // The bell icon reflects unread count: any count above 0 uses the "new" icon.
        binding.ivNotification.setImageDrawable(
            ErrorLogger.getDrawable(
                if (viewModel.getUnreadNotificationCount() > 0) R.drawable.ic_notification_bell_new
                else R.drawable.ic_notification_bell,
                this@BaseHomeActivity
            )
        )
        // Stores whether a declaration exists at all, before deciding whether to show it.
        viewModel.getDataManager().setPermissionRequired(userDetails.permissionAcceptance != null)
        // No declaration in the user details means there is nothing to accept, so the home
        // proceeds at once.
        if (userDetails.permissionAcceptance == null) {
            proceedAfterPermission()
            return
        }

        // An acceptance stored earlier skips the dialog on later loads.
        if (viewModel.isPermissionAccepted()) {
            proceedAfterPermission()
            return
        }

        // The names below follow the binding fields as they stand. checkBox is the scroll view
        // holding the message, accept is the checkbox, and cancel is the done button that
        // confirms.
        val dialogBinding = PermissionDialogBinding.inflate(LayoutInflater.from(this))

        val title = dialogBinding.tvTitle
        val checkBox = dialogBinding.scrollViewMsg
        val tvDeclaration = dialogBinding.tvMessage
        val accept = dialogBinding.cbAccept
        val cancel = dialogBinding.tvDone

        accept.text = userDetails.permissionAcceptance?.buttonText
        title.text = userDetails.permissionAcceptance?.title
        // From N onward, the legacy HTML mode flag is passed. Older releases use the deprecated
        // single-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvDeclaration.text =
                Html.fromHtml(userDetails.permissionAcceptance?.message, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            tvDeclaration.text = Html.fromHtml(userDetails.permissionAcceptance?.message)
        }

        // Compares the scroll view's own height with its content height plus vertical padding. If
        // the content is taller, the accept checkbox stays hidden until the user scrolls to the
        // bottom.
        val isScrollableScrollView =
            checkBox.height < checkBox.getChildAt(0).height + checkBox.paddingTop + checkBox.paddingBottom
        if (isScrollableScrollView) {
            accept.visibility = View.GONE
        } else {
            accept.visibility = View.VISIBLE
        }

        // Reaching the bottom of the message reveals the checkbox, so acceptance requires having
        // scrolled through the text.
        checkBox.setOnBottomReachedListener {
            accept.visibility = View.VISIBLE
        }

        // The dialog is cancelable only when isForced is exactly false. A null isForced makes it
        // non-cancelable, just like true.
        val alertDialogBuilder = androidx.appcompat.app.AlertDialog.Builder(this)
            .setCancelable(userDetails.permissionAcceptance?.isForced == false)
        alertDialogBuilder.setView(dialogBinding.root)

        val alertDialog: androidx.appcompat.app.AlertDialog = alertDialogBuilder.create()
        // A transparent window background lets the custom layout's own shape show. Failure only
        // costs the styling.
        try {
            alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        } catch (e: java.lang.Exception) {
            ErrorLogger.logException(e)
        }
        alertDialog.show()

        // The done button confirms only when the checkbox is ticked. It then stores acceptance,
        // closes the dialog and continues. Otherwise it shows a toast, and the dialog stays open.
        cancel.setOnClickListener {
            if (accept.isChecked) {
                viewModel.setPermissionAccepted(true)
                alertDialog.dismiss()
                proceedAfterPermission()
            } else {
                Toast.makeText(applicationContext, getString(R.string.please_accept_the_declaration), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Configures the chat SDK, identifies the current user to it, attaches user properties and
     * notification settings, and finally registers the push token if one exists. Errors from
     * setting the user or properties are only logged.
     */
    private fun initFreshchat() {
        val config = FreshchatConfig(FreshchatCredentials.getAppId(), FreshchatCredentials.getAppKey())
        config.isCameraCaptureEnabled = true
        config.isGallerySelectionEnabled = true
        // Points the SDK at a fixed regional domain rather than its default.
        config.domain = "msdk.in.freshchat.com"
        Freshchat.getInstance(applicationContext).init(config)
        // Fetches the SDK's user object so its fields can be filled and written back below.
        val freshChatUser = Freshchat.getInstance(applicationContext).user
        val user = viewModel.getCurrentUser()

        freshChatUser.firstName = user.name
        freshChatUser.email = user.email
        val orgUserDetails = viewModel.getOrganizationDetails()
        // The organisation's country code becomes the dialling prefix. A missing organisation or
        // code falls back to the empty default.
        val orgCountryISO = orgUserDetails?.countryISO ?: ""
        val phone = user.mobile
        if (phone != null) {
            // The first two characters of the mobile number are dropped and the organisation
            // country code is used instead. For example, a stored "AB98765" with countryISO "12"
            // is sent as "+12" and "98765". Numbers of two characters or fewer are not sent.
            if (phone.length.isGreaterThan(2)) {
                freshChatUser.setPhone("+$orgCountryISO", phone.substring(2))
            }
        }
        // The SDK can reject setting the user with MethodNotAllowedException. That case is logged
        // and initialisation continues.
        try {
            Freshchat.getInstance(applicationContext).user = freshChatUser
        } catch (e: MethodNotAllowedException) {
            ErrorLogger.logException(e)
        }

        //set freshchat user properties
        val meta: MutableMap<String, String> = hashMapOf()
        // Common properties sent for every user. A missing image URL is sent as an empty value
        // rather than omitted.
        meta["userId"] = user.id.toString()
        meta["orgId"] = ConfigProvider.getOrgId()
        meta["orgCode"] = ConfigProvider.getOrgCode()
        meta["userImageUrl"] = user.imageUrl ?: ""
        meta["userType"] = user.type.toString()
        // Adds one role-specific id, depending on the user type. Types matching none of the four
        // roles get only the common properties.
        if (user.type == AppConstants.UserRole.TUTOR.value){
            meta["tutorId"] = viewModel.getTutor().tutorId.toString()
            // contentEquals on a null premiumType yields null, so the property becomes the text
            // "null" rather than "false".
            val premiumType = viewModel.getTutor().premiumType?.contentEquals("premium")
            meta["isTutorPremium"] = premiumType.toString()
        }
        else if (user.type == AppConstants.UserRole.STUDENT.value)
            meta["studentId"] = viewModel.getStudent().studentId.toString()
        else if (user.type == AppConstants.UserRole.PARENT.value)
            meta["parentId"] = viewModel.getParent().parentId.toString()
        else if (user.type == AppConstants.UserRole.GUEST.value)
            meta["guestId"] = viewModel.getGuest().guestId.toString()

        // Property upload can also raise MethodNotAllowedException, which is only logged.
        try {
            Freshchat.getInstance(applicationContext).setUserProperties(meta)
        } catch (e: MethodNotAllowedException) {
            ErrorLogger.logException(e)
        }

        //set default notification config
        val freshchatNotificationConfig = FreshchatNotificationConfig()
            .setNotificationSoundEnabled(true)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(R.drawable.ic_notification)
            .setPriority(1)
        // Applied after the user is set, so notifications from this point use the app's icon and
        // sound.
        Freshchat.getInstance(applicationContext).setNotificationConfig(freshchatNotificationConfig)

        // Skipped when no push token is stored yet.
        viewModel.getPushToken()?.let {
            Freshchat.getInstance(this).setPushRegistrationToken(
                it
            )
        }
    }

    /**
     * Must be called by the subclass once binding is available. The order matters: the drawer
     * needs the toolbar set as the action bar, initViews runs before search listeners attach, and
     * observers are attached last, after loadHomeData has been requested.
     */
    fun initHome() {
        setCrashlyticsUser()
        initFreshchat()
        setupToolbar()
        binding.llCommonDrawer.let {
            setDrawerBinding(it)
        }
        initDrawer(binding.drawerLayout, binding.toolbar)
        initViews()
        setupSearchView()
        // A bell click immediately shows the plain bell and marks notifications seen, so the "new"
        // icon does not return until the unread count rises again.
        binding.ivNotification.setOnClickListener {
            binding.ivNotification.setImageDrawable(ErrorLogger.getDrawable(R.drawable.ic_notification_bell, this))
            viewModel.markNotificationsSeen()
            val map = HashMap<String, Any>()
            // The event is only tracked when the current page has a title. The title is lowercased
            // as screen_name, and tutors also send their tutor id. The notification panel opens
            // either way.
            getPagerAdapter().getPageTitle(binding.viewPagerHome.currentItem)?.let {
                map["screen_name"] = it.toString().lowercase()
                if (viewModel.isTutor()) {
                    map["tutor_id"] = viewModel.getDataManager().getTutorId()
                }
                Analytics.trackEvent("notification_icon_click", map, this@BaseHomeActivity)
            }
            startActivity(Intent(getActivityContext(), NotificationPanelActivity::class.java))
        }
        binding.fabAction.setOnClickListener {
            onHomeTabAction()
        }
        // A null tint list keeps the bottom navigation icons in their own colours instead of the
        // theme tint.
        binding.bottomView.itemIconTintList = null
        // The data load is requested before observers attach. LiveData delivers its latest value
        // on observe, so a result is not lost.
        viewModel.loadHomeData()
        // Runs only for logged-in users whose UTM data has not been sent yet.
        trackInstallReferrer()
        observeViewModels()
    }

    /**
     * The store dialog is cancelable only for non-forced updates. Its single button opens the
     * store page, and the dialog has no dismiss button.
     */
    private fun showForceUpdateDialog(apkUpdateData: ForceUpdateModel.ForceUpdate) {
        val alertDialog =
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(apkUpdateData.title)
                .setMessage(apkUpdateData.message)
                .setCancelable(!apkUpdateData.isForceUpdate)
                .setPositiveButton(getString(R.string.update)) { _, _ -> openAppStoreLink() }
                .create()
        alertDialog.show()
    }

    private fun showUpdateDownloadedDialog() {

        // This can be reached from the install-state listener or from onResume, so a manager is
        // created if none exists yet.
        if (appUpdateManager == null) {
            appUpdateManager = AppUpdateManagerFactory.create(this)
        }

        try {
            // Unregistering first keeps a later install-state callback from showing this dialog
            // again.
            appUpdateManager?.unregisterListener(installStateListener)
            val alertDialog = androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.update_downloaded))
                .setMessage(getString(R.string.please_restart_app_to_update))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.restart)) { _, _ -> appUpdateManager?.completeUpdate() }
                .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
                .create()

            alertDialog.show()
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Shows the APK update sheet only when the is_apk resource reads true, the server's latest
     * version compares as one against the built-in version string, and an APK URL is present.
     */
    private fun checkApkUpdate(latestApkVersion: String?, apkURL: String?, forceUpdate : Int) {
        if (getString(R.string.is_apk).isTrue()){
            if (VersionUtils.compareVersions(latestApkVersion, "1.4.89.4").isOne()){
                if (apkURL.isNotEmpty()){
                    showApkUpdateSheet(forceUpdate)
                }
            }
        }
    }

    /**
     * Replaces any existing manager. A forced update uses request code 70 and a non-forced one
     * uses 69, and only code 70 is retried in onActivityResult.
     */
    private fun startInAppUpdate(isForceUpdate: Boolean) {
        try {
            appUpdateManager = AppUpdateManagerFactory.create(this)

            // Only the non-forced flow listens for install-state changes, which leads to the
            // restart dialog once the download completes.
            if (!isForceUpdate) appUpdateManager?.registerListener(installStateListener)
            appUpdateManager?.let {
                val appUpdateInfoTask = it.appUpdateInfo
                // The update flow starts only if the info task succeeds, an update is reported
                // available, and the requested update type is allowed.
                appUpdateInfoTask?.addOnSuccessListener(
                    { appUpdateInfo ->
                        if (appUpdateInfo.updateAvailability() == 2 &&
                            appUpdateInfo.isUpdateTypeAllowed(if (isForceUpdate) 1 else 0)
                        ) {
                            try {
                                // A forced update turns off the application's update dialog and
                                // banner flags while the Play flow takes over.
                                if (isForceUpdate) {
                                    (application as ValmeraApplication).shouldShowUpdateDialog = false
                                    (application as ValmeraApplication).shouldShowUpdateBanner = false
                                }

                                // Each call to startInAppUpdate builds the flow from the freshly
                                // fetched info. A SendIntentException is logged, and no fallback
                                // is tried.
                                appUpdateManager?.startUpdateFlowForResult(
                                    appUpdateInfo,
                                    if (isForceUpdate) 1 else 0,
                                    this,
                                    if (isForceUpdate) 70 else 69,
                                )
                            } catch (e: IntentSender.SendIntentException) {
                                ErrorLogger.logException(e)
                            }
                        }
                    },
                )
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * From O onward, the service must be started as a foreground service. Earlier releases use a
     * plain start. Any failure is logged.
     */
    private fun startUtmUpdateService() {
        try {
            val intent = Intent(applicationContext, UtmUpdateService::class.java)
            // The service receives this action string to post the UTM data saved just before.
            intent.action = "ACTION_POST_UTM"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Reads cached organisation details. When they are missing, the version and URL are null and
     * the force flag falls back to NO, so checkApkUpdate shows nothing because the URL check
     * fails.
     */
    private fun checkForceUpdateFromOrg() {
        val apkUpdateForceData = viewModel.getCachedOrganizationDetails()
        checkApkUpdate(
            apkUpdateForceData?.latestApkVersion,
            apkUpdateForceData?.apkURL,
            apkUpdateForceData?.isForceUpdateAPKEnabled ?: AppConstants.TriState.NO.value
        )
    }

    /**
     * Empties the query without submitting it, drops focus and collapses the view. Collapsing
     * triggers the close listener, which shows the tabs again.
     */
    fun clearSearch() {
        binding.searchView.setQuery("", false)
        binding.searchView.clearFocus()
        binding.searchView.isIconified = true
    }

    private fun handleTrialClassIntent() {
        // The trial-class request arrives as a parcelable extra. Only data with non-empty session
        // and course ids is sent to the view model.
        if (intent.hasExtra("OPEN_TRIAL_CLASS_REQUEST")) {
            val liveClassData: TrialLiveClassData? =
                intent.getParcelableExtra("OPEN_TRIAL_CLASS_REQUEST")
            if (liveClassData != null && liveClassData.sessionId.isNotEmpty() && liveClassData.courseId.isNotEmpty())
                viewModel.fetchTrialClassDeeplink(liveClassData)
        }

    }

    // Returns the index of the matching tab; when nothing matches, the last index is returned
    fun findTabIndex(s: String?, mTabs: List<BottomTabs>): Int {
        // Starts at -1, so an empty list returns -1. For tabs [HOME, CHAT, PROFILE], "chat"
        // returns 1 because matching ignores case, and "x" returns 2. Tabs with a null screen
        // never match.
        var index = -1
        for (tab in mTabs) {
            index++
            if (tab.screen != null && tab.screen.equals(s, true)) break
        }
        return index
    }

    /**
     * The store URL is the app_link_header resource followed directly by the package name.
     */
    private fun openAppStoreLink() {
        val intent = Intent(
            Intent.ACTION_VIEW, Uri.parse(
                getString(
                    R.string
                        .app_link_header
                ) + "" + packageName
            )
        )
        // Starts the view intent only if some activity can handle it, so a device without a store
        // or browser does nothing instead of crashing.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    private fun showApkUpdateSheet(forceUpdate : Int) {
        // The sheet is stored in the view model before being shown, so it can be read back from
        // there.
        viewModel.setApkUpdateSheet(VersionUtils.createApkUpdateSheet(forceUpdate, this, this))
        val apkUpdateSheet = viewModel.getApkUpdateSheet()
        // The sheet is shown under the drawer base class name as its tag.
        apkUpdateSheet?.showSheet(DrawerBaseActivity::class.java.name, this)
    }

    private fun observeViewModels() {
        // Only successful results that carry ForceUpdate data are handled. Other payload types are
        // ignored.
        viewModel.getForceUpdateLiveData().observe(this) {
            if (it.isSuccess) {
                (it.data as? ForceUpdateModel.ForceUpdate)?.let { codeData -> handleForceUpdate(codeData) }
            }
        }

        // Each successful user-details result re-runs the bell and declaration logic. Because
        // onResume refreshes user details, this can run on every resume.
        viewModel.getUserDetailsLiveData().observe(this) {
            if (it.isSuccess) {
                (it.data as? UserLoginDetails)?.let { userDetails -> showPermissionAcceptance(userDetails) }
            }
        }

        // Loading shows the indicator. Success navigates but does not hide it here, while error
        // hides it.
        viewModel.getTrialClassLiveData().observe(this) {
            when (it.status) {
                Status.LOADING -> {
                    showLoading()
                }
                // Both blocks can run for one result: a non-null courseId opens course details,
                // and a non-null deeplink is then opened as well.
                Status.SUCCESS -> {
                    (it.data as? TrialClassDeeplinkDataModel)?.let { classDeeplinkData ->
                        classDeeplinkData.courseId?.let { courseId ->
                            val deeplinkModel = DeeplinkModel()
                            deeplinkModel.screen = "COURSE_DETAILS"
                            deeplinkModel.paramOne = courseId
                            DeeplinkNavigator.openDeeplink(this, deeplinkModel, null)
                        }
                    }
                    (it.data as? TrialClassDeeplinkDataModel)?.let { deeplinkData ->
                        deeplinkData.deeplink?.let { deeplink ->
                            DeeplinkNavigator.openDeeplink(this, deeplink, null)
                        }
                    }
                }
                // Only RetrofitException errors are inspected. Their body is parsed as the
                // trial-class error model, and other errors end here after hiding the loader.
                Status.ERROR -> {
                    hideLoading()
                    if (it.error is RetrofitException) {
                        val body = (it.error as RetrofitException).getErrorBody().toString()
                        val errResponse =
                            Gson().fromJson(body, TrialClassDeeplinkErrorResponseModel::class.java)
                        errResponse?.let { errResponseData ->
                            val data = errResponseData.data
                            // A logout flag equal to one shows a non-cancelable dialog with the
                            // server message. Logout calls logout(true), and cancel only closes
                            // the dialog.
                            if (data != null && data.logout.isOne()) {
                                val alertDialog: AlertDialog
                                alertDialog = AlertDialog.Builder(this@BaseHomeActivity)
                                    .setMessage(errResponseData.message)
                                    .setCancelable(false)
                                    .setNegativeButton(R.string.cancel) { dialog, _ ->
                                        dialog?.dismiss()
                                    }
                                    .setPositiveButton(R.string.logout) { _, _ ->
                                        viewModel.logout(true)
                                    }
                                    .create()
                                alertDialog.show()
                            }
                        }
                    }
                }
                else -> {
                }
            }
        }
        // The banner shows when no version was dismissed yet, or when the latest version compares
        // as one against the dismissed one. For example, if latest compares above dismissed, the
        // banner reappears, while dismissing the latest version hides it until the next one.
        viewModel.getShowApkUpdateLiveData().observe(this) { showApkUpdate ->
            if (showApkUpdate.isTrue()) {
                val versionName = viewModel.getDataManager().getDismissedApkVersion()
                if (versionName == null || versionName.isEmpty() || VersionUtils.compareVersions(
                        viewModel.getDataManager().getLatestApkVersion(),
                        viewModel.getDataManager().getDismissedApkVersion()
                    ).isOne()
                ) {
                    showUpdateBanner()
                }
            }
        }
    }

    private fun trackInstallReferrer() {
        // This prevents reading and posting the referrer twice. After saving, isUtmSent is
        // expected to turn true through the view model.
        if (viewModel.isUserLoggedIn() && !viewModel.isUtmSent()) {
            installReferrerClient = InstallReferrerClient.newBuilder(this).build()
            //Connect Play Install Referrer Library
            installReferrerClient?.startConnection(object : InstallReferrerStateListener {
                // Any response other than OK only ends the connection.
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            // Connection established
                            try {
                                val response: ReferrerDetails? =
                                    installReferrerClient?.installReferrer
                                // install referrer
                                val referrerUrl =
                                    URLDecoder.decode(response?.installReferrer, "UTF-8")
                                val referrerClickTime = response?.referrerClickTimestampSeconds
                                val appInstallTime = response?.installBeginTimestampSeconds

                                // The decoded referrer is split on "&" and then on "=". A part
                                // with fewer than two pieces is skipped, and a repeated key keeps
                                // the last value. For example, "utm_source=a&x&utm_medium=b" gives
                                // {utm_source=a, utm_medium=b}.
                                if (!TextUtils.isEmpty(referrerUrl)) {
                                    HashMap<String, String>().apply {
                                        val urlParts: Array<String> =
                                            referrerUrl.split("&".toRegex()).toTypedArray()
                                        for (urlPart in urlParts) {
                                            val encodedKeyVal: Array<String> =
                                                urlPart.split("=".toRegex()).toTypedArray()
                                            if (encodedKeyVal.size >= 2) this[encodedKeyVal[0]] =
                                                encodedKeyVal[1]
                                        }

                                        // Keys that are absent give null, which toString turns
                                        // into the text "null" when tracked and saved.
                                        val source = this["utm_source"]
                                        val medium = this["utm_medium"]
                                        val keyword = this["utm_term"]
                                        val utmContent: String? = this["utm_content"]
                                        val campaign = this["utm_campaign"]
                                        val utmId: String? = this["anid"]
                                        // Timestamps, organisation and user identity are added to
                                        // the same map after the UTM values are read, so they
                                        // travel with the referral event.
                                        this["referrerClickTime"] = referrerClickTime.toString()
                                        this["appInstallTime"] = appInstallTime.toString()
                                        this["orgCode"] = ConfigProvider.getOrgCode()
                                        this["orgId"] = ConfigProvider.getOrgId()
                                        this["userType"] =
                                            viewModel.getCurrentUser().type.toString()
                                        this["userId"] =
                                            viewModel.getCurrentUser().id.toString()
                                        System.out.println("keyMap $this")
                                        // Tracks the referral with the source and the full map.
                                        ReferralTracker.track(
                                            source.toString(),
                                            this, this@BaseHomeActivity
                                        )
                                        // Persists the parsed UTM fields along with the raw
                                        // decoded referrer before the service is started, so the
                                        // service has data to post.
                                        viewModel.saveUtmData(
                                            UtmModel(
                                                source.toString(),
                                                medium.toString(),
                                                campaign.toString(),
                                                keyword.toString(),
                                                utmContent.toString(),
                                                utmId.toString()
                                            ),
                                            referrerUrl
                                        )
                                        startUtmUpdateService()
                                    }
                                }
                            } catch (e: Exception) {
                                // Failures in parsing or tracking are only printed. The finally
                                // block still closes the connection.
                                e.printStackTrace()
                            } finally {
                                installReferrerClient?.endConnection()
                            }
                        }
                        else -> installReferrerClient?.endConnection()
                    }
                }

                // Disconnection is ignored, and no reconnect is attempted.
                override fun onInstallReferrerServiceDisconnected() {
                }
            })
        }
    }

    private fun isVersionMismatch(currentVersion: String?, serverVersion: String?): Boolean {
        // contentEquals compares the text exactly: two nulls are equal, and one null against a
        // value counts as a mismatch.
        return !currentVersion.contentEquals(serverVersion)
    }

    fun sendChatListOpenEvent() {
        // Tells the global socket that the chat list was opened.
        val globalSocketEvent = GlobalSocketEvent("chat", "chatListOpen")
        getBaseApplication().apply {
            (this as ValmeraApplication).getGlobalSocket().sendEvent(globalSocketEvent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the forced-update request code is handled. Any result other than OK restarts the
        // forced flow, so the user cannot leave it by cancelling.
        if (requestCode == 70) {
            if (resultCode != RESULT_OK) {
                startInAppUpdate(true)
            }
        }
    }

    override fun onBackPressed() {
        try {
            when {
                // Priority: an open drawer is closed first. Then, with tabs present, a selection
                // other than item 0 is moved to item 0, and only a second back press from item 0
                // leaves.
                binding.drawerLayout.isDrawerOpen(GravityCompat.START) -> {
                    binding.drawerLayout.closeDrawers()
                }
                // The null check comes first, so the non-null assertion on size cannot fail here.
                bottomTabs != null && bottomTabs?.size!! > 0 -> {
                    if (binding.bottomView.selectedItemId != 0) {
                        binding.bottomView.selectedItemId = 0
                    } else {
                        super.onBackPressed()
                    }

                }
                else -> super.onBackPressed()
            }
        } catch (e: Exception) {
            // If anything above throws, the default back behaviour still runs.
            e.printStackTrace()
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // Asks for notification permission on each resume. The application flag inside limits it
        // to one request.
        requestNotificationPermission()

        // Runs only while no manager exists. If an update is already in progress, the flow resumes
        // with request code 70, the same code the forced retry in onActivityResult watches. If an
        // update is downloaded but not installed, the restart dialog is shown.
        if (appUpdateManager == null) {
            appUpdateManager = AppUpdateManagerFactory.create(this)

            val appUpdateInfoTask = appUpdateManager?.appUpdateInfo
            appUpdateInfoTask?.addOnSuccessListener(
                { appUpdateInfo ->
                    if (appUpdateInfo.updateAvailability() == 3) {
                        (application as ValmeraApplication).shouldShowUpdateDialog = false
                        (application as ValmeraApplication).shouldShowUpdateBanner = false
                        // If an in-app update is already running, resume the update.
                        try {
                            appUpdateManager?.startUpdateFlowForResult(
                                appUpdateInfo, 1,
                                this@BaseHomeActivity, 70
                            )

                        } catch (e: IntentSender.SendIntentException) {
                            ErrorLogger.logException(e)
                        }
                    } else if (appUpdateInfo.installStatus() == 11) {
                        // If the update is downloaded but not installed,
                        // notify the user to complete the update.
                        showUpdateDownloadedDialog()
                    }
                }
            )

        }

        // The flag is cleared by handleForceUpdate, so the server check runs again only after it
        // is set elsewhere. It also applies only to builds where is_apk reads true.
        if (ValmeraApplication.shouldCheckForceUpdate) {
            if (getString(R.string.is_apk).isTrue()) {
                ConfigProvider.getOrgCode().let {
                    viewModel.checkForceUpdate(
                        it,
                        "1.4.89.4"
                    )
                }
            }
        }
        // These refreshes run on every resume. The user-details refresh feeds the observer that
        // may show the declaration dialog.
        viewModel.fetchOrgDetails(ConfigProvider.getOrgCode())
        viewModel.refreshNotificationCount()
        viewModel.refreshUserDetails()
        // Guests do not send the app-open event.
        if (!viewModel.isGuestUser()) viewModel.sendNotificationEvent("appopen")

        // Stored date formats replace the global ones only when present. Otherwise the current
        // values stay.
        DateUtils2.primaryFormat = viewModel.getDataManager().getPrimaryFormat() ?: DateUtils2.primaryFormat
        DateUtils2.secondaryFormat = viewModel.getDataManager().getSecondaryFormat() ?: DateUtils2.secondaryFormat
        // The trial-class intent is handled once, then marked handled in the view model, so later
        // resumes do not refetch it.
        if (!viewModel.isTrialClassHandled()){
            handleTrialClassIntent()
            viewModel.setTrialClassHandled(true)
        }
    }

    /**
     * Shows the retry layout. Its title, message, icon and analytics event are chosen by priority:
     * no network first, then update mode, then interruption, and otherwise a generic error.
     */
    override fun showErrorState(bundle: Bundle?, tag: String?, mode: String?) {
        binding.layoutRetry.root.visibility = View.VISIBLE
        val title: String
        val message: String
        val icon: Int
        when {
            !isNetworkConnected() -> {
                title = getString(R.string.connection_problem)
                message = getString(R.string.looks_like_your_internet_connection_is_down)
                icon = R.drawable.ic_connection_error
                Analytics.trackEvent("internet_issue", hashMapOf(), this)
            }

            mode == AppConstants.AppUpdateState.UPDATE_MODE.value -> {
                title = getString(R.string.update_mode_on)
                message = getString(R.string.we_are_currently_working_to_make_your_app_bigger_and_better)
                icon = R.drawable.ic_update_mode
                Analytics.trackEvent("maintenance_mode_on", hashMapOf(), this)
            }

            mode == AppConstants.AppUpdateState.INTERRUPTION.value -> {
                title = getString(R.string.pardon_the_interruption)
                message = getString(R.string.your_app_is_under_repair_rest_assured_our_team_is_working)
                icon = R.drawable.ic_pardon_interruption
                Analytics.trackEvent("app_down", hashMapOf(), this)
            }

            else -> {
                title = getString(R.string.something_went_wrong_exclamation)
                message = getString(R.string.sorry_this_page_cannot_be_loaded_properly)
                icon = R.drawable.ic_something_went_wrong
                Analytics.trackEvent("something_went_wrong", hashMapOf(), this)
            }
        }

        binding.layoutRetry.tvErrorTitle.text = title
        binding.layoutRetry.tvErrorMessage.text = message
        binding.layoutRetry.ivError.setImageResource(icon)
        // The offline downloads shortcut shows only when the view model enables it.
        binding.layoutRetry.llOfflineDownloads.visibility = viewModel.isOfflineDownloadEnabled().toVisibility()

        // Hides the floating action button while the error is shown. Retry shows it again.
        binding.fabAction.hide()

        // Retry hides the error, reloads home data, and replays the failed call identified by
        // bundle and tag.
        binding.layoutRetry.btnRetry.setOnClickListener {
            binding.fabAction.show()
            binding.layoutRetry.root.visibility = View.GONE
            viewModel.loadHomeData()
            viewModel.retryApiCall(bundle, tag)
        }

        binding.layoutRetry.llOfflineDownloads.setOnClickListener {
            Analytics.trackEvent("offline_downloads_click", hashMapOf(), this)
            startActivity(Intent(this, OfflineDownloadActivity::class.java))
        }
    }

    private fun requestNotificationPermission() {
        // Applies only where notification permission must be requested at runtime. The
        // application-level flag is set before the request, so it is asked at most once while that
        // flag stays true, even if the user denies it.
        if (NotificationSupport.isPermissionRequired()) {
            if (!ValmeraApplication.notificationPermissionRequested && !isPermissionGranted(
                    PermissionEnum.POST_NOTIFICATIONS.toString()
                )
            ) {
                ValmeraApplication.notificationPermissionRequested = true
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1027
                )
            }
        }
    }

    private fun setCrashlyticsUser() {
        try {
            val user = viewModel.getCurrentUser()

            // Identifies the user in crash reports by id, and adds name, mobile, email and
            // organisation code as custom keys.
            FirebaseCrashlytics.getInstance().setUserId(user.id.toString())
            FirebaseCrashlytics.getInstance().setCustomKey("User Id", user.id)
            FirebaseCrashlytics.getInstance().setCustomKey("User Name", user.name)
            FirebaseCrashlytics.getInstance().setCustomKey("User Mobile", user.mobile)
            FirebaseCrashlytics.getInstance().setCustomKey("User Email", user.email)
            FirebaseCrashlytics.getInstance().setCustomKey("Org Code", ConfigProvider.getOrgCode())

            // The user type is also stored as an analytics user property.
            FirebaseAnalytics.getInstance(this).setUserProperty("user_type", user.type.toString())
        } catch (e: Exception) {
            // Any failure, for example when crash reporting is not set up, is logged and printed,
            // and startup continues.
            Logger.d(
                BaseHomeActivity::class.java.simpleName,
                "Crashlytics not initialized !!"
            )
            e.printStackTrace()
        }
    }

    private fun showUpdateBanner() {
        // The banner is made visible and slightly translucent.
        binding.layoutUpdateBanner.llUpdateBanner.visibility = View.VISIBLE
        binding.layoutUpdateBanner.llUpdateBanner.alpha = 0.97f
        binding.layoutUpdateBanner.llUpdateBanner.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.lightblue
            )
        )
        binding.layoutUpdateBanner.tvBannerTitle.text = getString(R.string.app_update_available_without_exclamation)
        binding.layoutUpdateBanner.ivBannerIcon.visibility = View.GONE
        binding.layoutUpdateBanner.tvUpdateNow.text = getString(R.string.update_now)
        binding.layoutUpdateBanner.tvUpdateInfo.text = getString(R.string.update_app_info)
        binding.layoutUpdateBanner.tvUpdateInfo.setTextColor(getColor(R.color.colorSecondaryTextAlpha))
        // Both the "update now" text and the whole banner run the organisation-based APK update
        // check.
        binding.layoutUpdateBanner.tvUpdateNow.setOnClickListener { checkForceUpdateFromOrg() }
        binding.layoutUpdateBanner.llUpdateBanner.setOnClickListener { checkForceUpdateFromOrg() }
        binding.layoutUpdateBanner.ivCloseBanner.setOnClickListener {
            // Closing stores the latest version as dismissed, so the banner observer hides it
            // until a newer version compares above this one.
            viewModel.getDataManager().setDismissedApkVersion(viewModel.getDataManager().getLatestApkVersion())
            binding.layoutUpdateBanner.llUpdateBanner.visibility = View.GONE
        }
    }

    /** The pages of the home's tabs (the same adapter as [getPagerAdapter]). */
    @get:JvmName("pagerAdapterValue")
    val pagerAdapter: BatchDetailsPagerAdapter get() = pagerAdapterLazy.value

    /** The context the home's pages are started from. */
    val baseFragmentContext: Context? get() = this

    /**
     * Subscription to the app socket event bus. It lives from onPostCreate to onDestroy.
     */
    private var socketEvents: Disposable? = null

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Only GlobalSocketEvent items pass the filter, and they are delivered on the main thread
        // so subclasses can update views in onGlobalSocketEvent.
        socketEvents = (application as ValmeraApplication).getSocketEventBus().toObservable()
            .ofType(GlobalSocketEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onGlobalSocketEvent(it) }
    }

    override fun onDestroy() {
        // Disposing and unregistering before super.onDestroy stops socket events and install-state
        // callbacks from reaching a destroyed activity.
        socketEvents?.dispose()
        appUpdateManager?.unregisterListener(installStateListener)
        super.onDestroy()
    }

    /** An event of the app's socket arrived (e.g. a chat message): the homes badge the tab it concerns. */
    open fun onGlobalSocketEvent(gse: GlobalSocketEvent) {}

    /** The list pages reload after something they show changed. */
    open fun refreshFragments() {}

    /**
     * Open so subclasses can supply organisation details differently. By default it reads them
     * from the view model.
     */
    open fun getOrganizationDetails(): OrganizationDetails? = viewModel.getOrganizationDetails()

    /**
     * Forwards the permission names to the view model and returns the matching PermissionEnum
     * values.
     */
    open fun getPermissionEnums(vararg permissions: String): Array<PermissionEnum> = viewModel.getPermissions(*permissions)
}
