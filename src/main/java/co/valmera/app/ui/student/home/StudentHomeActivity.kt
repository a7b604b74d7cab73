/*
 * Hosts the student home screen: a bottom navigation bar and a view pager that hold one fragment
 * per tab, built from a tabs response that comes either from the launch intent or from the view
 * model. Each observer reacts to one of the view model's live-data streams: tabs, roadblocks,
 * redirects, the sticky course card, coupons, payment gateways and carts. Checkout runs through
 * these observers in order. A sticky-card tap or a fragment calls onCheckoutDeeplink, which may
 * apply a coupon, then fetches gateways, creates an order and finally launches the in-app payment
 * screen through paymentLauncher. Shared fields such as recentCourseInfo, redemptionId, dataCart
 * and pendingDeeplink carry state between these asynchronous steps.
 */
package co.valmera.app.ui.student.home

import co.valmera.app.ui.adapters.BatchDetailsPagerAdapter
import co.valmera.app.utils.analytics.Analytics
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import co.valmera.app.ui.base.HomeTabListener
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.ToolbarItem
import co.valmera.app.data.model.bundlerecommendation.DataCart
import co.valmera.app.data.model.bundlerecommendation.GatewayMethodModel
import co.valmera.app.data.model.bundlerecommendation.GatewaysPayloadData
import co.valmera.app.data.model.chat.DbMessage
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent
import co.valmera.app.data.model.common.InAppRoadblockResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import co.valmera.app.data.model.dynamiccards.revampModels.DynamicCardCommonDataModel
import co.valmera.app.data.model.dynamiccards.revampModels.DynamicCardCommonResponseModel
import co.valmera.app.data.model.dynamiccards.revampModels.RecentCourseInfoCardModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.tabs.BottomTabs
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.data.model.videostore.overview.CourseCouponApplyModel
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.BaseHomeActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.EmptyViewFragment
import co.valmera.app.ui.common.appSharability.data.AnalyticsEventData
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.chatV2.FeedbackActivity
import co.valmera.app.ui.common.chatV2.options.CategoryActivity
import co.valmera.app.ui.common.dynamicStore.DynamicStoreFragment
import co.valmera.app.ui.common.dynamiccard.DynamicCardsFragment
import co.valmera.app.ui.common.dynamiccard.bottomsheets.SelectPaymentMethodBottomSheet
import co.valmera.app.ui.common.freeresources.FreeResourcesActivity
import co.valmera.app.ui.common.userprofile.UserProfileFragment
import co.valmera.app.ui.common.userprofile.batchprogress.BatchProgressFragment
import co.valmera.app.ui.common.userprofile.infofragment.InfoFragment
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialog
import co.valmera.app.ui.common.utils.dialogs.FullScreenDialog
import co.valmera.app.ui.common.videostore.VideoStoreFragment
import co.valmera.app.ui.student.attendance.StudentAttendanceFragment
import co.valmera.app.ui.student.dashboard.StudentDashboardFragment
import co.valmera.app.ui.student.home.batcheslist.BatchesFragment
import co.valmera.app.ui.tutor.home.chatslist.ChatsListFragment
import co.valmera.app.ui.tutor.home.timetable.list.TimeTableFragment
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.ImageUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.gson.Gson
import co.valmera.app.databinding.HomeBinding
import co.valmera.app.utils.ViewUtils
import co.valmera.app.utils.analytics.FunnelEvent
import co.valmera.app.utils.DeeplinkNavigator
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.Logger
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialogListener
import co.valmera.app.ui.base.HomeNavigator
import co.valmera.app.ui.base.HomeRefreshListener
import org.json.JSONObject
import co.valmera.app.events.PlayerActionEvent as PlayerEvent
import co.valmera.app.events.PlayerResetEvent
import rebus.permissionutils.PermissionEnum
import co.valmera.app.ui.common.appSharability.AppSharingDialog as SharingDialogFactory
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceError
import co.valmera.app.utils.analytics.EventTracker
import co.valmera.app.ui.parent.home.ParentHomeViewModel
import java.net.HttpURLConnection
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import co.valmera.app.ui.student.freematerial.AfterSignupFragment

/**
 * Implements the listener interfaces of its child fragments, so batches, timetable, chats, info,
 * batch-progress and profile fragments call back into this activity. The view model is a
 * ParentHomeViewModel, reached through both studentHomeViewModel and the viewModel override.
 */
@Suppress("SameParameterValue")
class StudentHomeActivity : BaseHomeActivity(),
    BatchesFragment.OnFragmentInteractionListener,
    TimeTableFragment.OnFragmentInteractionListener,
    ChatsListFragment.FragmentListener,
    InfoFragment.Listener,
    BatchProgressFragment.Listener,
    UserProfileFragment.Listener,
    HomeTabListener, HomeRefreshListener,
    HomeNavigator {

    /**
     * Handed to ChatsListFragment.newInstanceForMessage when setupBottomTabs creates the chats
     * tab.
     */
    private var chatMessage: DbMessage? = null
    override var bottomTabs: ArrayList<BottomTabs>? = null
    /**
     * Position of the currently selected tab in the bottom menu. onPageSelected reads it before
     * overwriting it, to restore the previous tab's unselected icon. setupNavigation pushes it
     * back into the bottom bar.
     */
    private var selectedTabIndex: Int = 0
    override lateinit var binding: HomeBinding
    lateinit var studentHomeViewModel: ParentHomeViewModel
    /**
     * Course details parsed from a deeplink's paramFour JSON. showCourseStickyCard sets it and
     * onCheckoutDeeplink overwrites it. Analytics, coupon removal, order creation and the payment
     * intent all read it.
     */
    private var recentCourseInfo: RecentCourseInfoCardModel? = null
    /**
     * Whether the view model currently supplies a sticky card. onPageSelected combines it with the
     * page type, so the card stays hidden on the batches tab even when this is true.
     */
    private var stickyCardVisible: Boolean = false
    /**
     * Set only when a coupon applies without errors. handleGatewayPayload uses it to tell an
     * applied coupon from a failed one, and it is passed to createOrder and the payment screen.
     */
    private var redemptionId: String? = null
    /**
     * Taken from the checkout deeplink. clearCouponState passes it to removeCoupon, and it must be
     * non-empty for any removal to happen.
     */
    private var deeplinkParamFive: String? = null
    /**
     * Taken from the checkout deeplink and passed as the first argument of createOrder.
     */
    private var deeplinkParamThree: String? = null
    /**
     * Fallback destination whenever checkout is abandoned: coupon errors, gateway errors, a 400 on
     * cart creation, or a coupon code without a redemption id.
     */
    private var pendingDeeplink: DeeplinkModel? = null
    /**
     * Kept so that observeCouponApply can fetch payment gateways for the same checkout once the
     * coupon is accepted.
     */
    private var checkoutDeeplink: DeeplinkModel? = null
    /**
     * Set by initViews from a notification payload. It only reaches BatchesFragment if it is set
     * before setupBottomTabs creates that fragment.
     */
    private var batchCode: String? = null
    /**
     * Name of the tab or sub-screen to open. setupNavigation only calls selectTabFromCurrent when
     * this is non-null. Values that match no tab's screen leave the selection unchanged but are
     * still handed to BatchesFragment.
     */
    private var targetScreen: String? = null
    /**
     * Latest cart from createOrder. The payment result callback reads its completeUrl and errorUrl
     * after the payment screen returns.
     */
    private var dataCart: DataCart? = null
    /**
     * Sent with the store funnel event. handleIncomingIntent replaces it with the intent value, or
     * resets it to "default" when that value is missing or empty.
     */
    private var lastFunnelAction: String? = "default"

    override val viewModel: ParentHomeViewModel
        get() = studentHomeViewModel

    override fun getBottomTabsList(): ArrayList<BottomTabs>? {
        return bottomTabs
    }

    /**
     * Registered as a property initializer, so registration happens while the activity is
     * constructed, which is before it starts, as the activity-result API requires. Both handled
     * outcomes reset the player and open the course webview. Result codes other than OK and
     * CANCELED do nothing.
     */
    private val paymentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->

        val deeplinkModel = DeeplinkModel().apply {
            screen = "COURSE_OVERVIEW_WEBVIEW"
        }

        when {
            // Success hides the sticky card for good, because stickyCardVisible is also cleared
            // and onPageSelected would otherwise show the card again.
            result.resultCode == Activity.RESULT_OK -> {
                (activityContext?.applicationContext as? ValmeraApplication)
                    ?.getEventBus()
                    ?.send(PlayerResetEvent())

                binding.stickyCard.cardContainer.visibility = View.GONE
                stickyCardVisible = false

                val razorpayPaymentId =
                    result.data?.getStringExtra("PARAM_RAZORPAY_ID")

                deeplinkModel.paramOne =
                    "${dataCart?.completeUrl}&gatewayPaymentId=$razorpayPaymentId"

                DeeplinkNavigator.navigate(this, deeplinkModel, null)
            }

            // A cancelled payment opens the cart's errorUrl in the same webview screen. The sticky
            // card is left as it was.
            result.resultCode == Activity.RESULT_CANCELED -> {
                (activityContext?.applicationContext as? ValmeraApplication)
                    ?.getEventBus()
                    ?.send(PlayerResetEvent())

                deeplinkModel.paramOne = dataCart?.errorUrl
                DeeplinkNavigator.navigate(this, deeplinkModel, null)
            }
        }
    }

    /**
     * Logs only when called with exactly "visited_store". The store tab's navigation listener is
     * the caller that passes that value.
     */
    fun trackVisitedStore(from: String?) {
        if (from == "visited_store") {
            EventTracker.trackEvent(this, "visited_store", null)
        }
    }

    /**
     * Returns at once when there is no card. Otherwise it fills the sticky card from the server
     * model, marks it visible, and wires three click targets: the CTA button, the whole card and
     * the close icon.
     */
    fun showCourseStickyCard(dynamicCardCommonDataModel: DynamicCardCommonDataModel?) {

        val card = dynamicCardCommonDataModel?.card ?: return

        try {
            val gson = Gson()
            // The course details travel as JSON in cta2's deeplink paramFour. A null paramFour
            // makes Gson return null. A parse error is caught, which leaves the earlier
            // recentCourseInfo in place, and the card is still shown.
            recentCourseInfo = gson.fromJson(
                card.cta2?.deeplink?.paramFour,
                RecentCourseInfoCardModel::class.java
            )

            // Falls back to the card title when the JSON carries no course name, so analytics and
            // the payment screen get a name.
            if (recentCourseInfo?.courseName.isNullOrEmpty()) {
                recentCourseInfo?.courseName = card.title
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Set before any view work, so a later onPageSelected knows to keep the card on non-batch
        // tabs.
        stickyCardVisible = true
        binding.stickyCard.cardContainer.visibility = View.VISIBLE
        binding.stickyCard.cardContainer.alpha = 0.97f

        ImageUtils.setBackgroundColors(
            binding.stickyCard.cardContainer,
            dynamicCardCommonDataModel.bgColor,
            "#E5E5E5"
        )

        binding.stickyCard.tvTitle.text = card.title
        ImageUtils.setTextColor(
            binding.stickyCard.tvTitle, card.titleColor, ImageUtils.getColor(
                this,
                R.color.white
            )
        )
        ImageUtils.loadImage(
            binding.stickyCard.ivCourse,
            card.imageUrl,
            R.drawable.course_placeholder
        )

        card.emblem1?.let {
            binding.stickyCard.tvEmblem.text = it.text
            ImageUtils.setTextColor(
                binding.stickyCard.tvEmblem, it.color, ImageUtils.getColor(
                    this,
                    R.color.color_3C4852
                )
            )
        }

        // Visibility follows cta, while the text, colour and background come from cta2. A card
        // with cta2 but no cta therefore keeps the button hidden.
        binding.stickyCard.tvCta.visibility = ViewUtils.toVisibility(card.cta != null)

        card.cta2?.let {
            binding.stickyCard.tvCta.text = it.text
            ImageUtils.setTextColor(
                binding.stickyCard.tvCta,
                it.color,
                ImageUtils.getColor(this, R.color.white)
            )
            val drawable = ErrorLogger.getDrawable(
                R.drawable.shape_rectangle_filled_primary_r4,
                this
            )
            ImageUtils.tintBackground(
                drawable,
                binding.stickyCard.tvCta,
                it.bgColor,
                ImageUtils.getColor(this, R.color.colorPrimary)
            )
        }

        // With a cta2 deeplink, this starts checkout and passes cta's deeplink as the pending
        // fallback. Otherwise it just opens cta's deeplink. If neither deeplink exists, the tap
        // does nothing.
        binding.stickyCard.tvCta.setOnClickListener { view ->
            val cta2Deeplink = card.cta2?.deeplink
            if (cta2Deeplink != null) {
                trackStickyCardEvent("course_sticky_card_buy_now_click")
                onCheckoutDeeplink(card.cta?.deeplink, cta2Deeplink)
            } else {
                val deeplink = card.cta?.deeplink
                if (deeplink != null) {
                    trackStickyCardEvent("course_overview_sticky_card")
                    DeeplinkNavigator.navigate(this, deeplink, null)
                }
            }
        }

        binding.stickyCard.cardContainer.setOnClickListener { view ->
            card.cta?.deeplink?.let {
                trackStickyCardEvent("course_overview_sticky_card")
                DeeplinkNavigator.navigate(this, it, null)
            }
        }

        // Only asks the view model to dismiss the card. The card is hidden later in
        // observeBaseResponse, when the dismissal succeeds.
        binding.stickyCard.ivClose.setOnClickListener { view ->
            studentHomeViewModel.dismissRecentCourseCard()
        }
    }

    /**
     * True only when the current pager page is the chats list. The cast assumes every page is a
     * BaseFragment.
     */
    override fun isRefreshNeeded(): Boolean {
        return (pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment) is ChatsListFragment
    }

    /**
     * Handles only events whose context is "chat" and whose type is "message", both compared
     * ignoring case. Any other event just goes to the base class.
     */
    override fun onGlobalSocketEvent(gse: GlobalSocketEvent) {
        super.onGlobalSocketEvent(gse)
        if (gse.context != null && gse.context.equals("chat", ignoreCase = true) &&
            gse.type != null && gse.type.equals("message", ignoreCase = true)
        ) {
            val chatIndex = bottomTabs?.let { findTabIndex("SCREEN_CHATS", it) }
            // Badges the chats tab only when it exists and is not the tab already on screen.
            // onPageSelected clears the badge when the tab is opened.
            if (ViewUtils.isNotNull(chatIndex) && chatIndex != selectedTabIndex) {
                chatIndex?.let { showBadge(it, true) }
            }
        }
    }

    /**
     * Null data is ignored. Before the dialog is built, the analytics payload is filled from the
     * sharing data's own eventSource.
     */
    fun showAppSharing(appSharingData: AppSharingData?) {
        if (appSharingData != null) {
            appSharingData.analyticsEventData = AnalyticsEventData(appSharingData.eventSource, null)
            SharingDialogFactory.newInstance(this, appSharingData, null).show()
        }
    }

    /**
     * The application flag makes this a one-shot: it is cleared before anything is shown, so a
     * repeated category signal opens nothing again.
     */
    fun openCategoryIfNeeded() {
        if ((application as ValmeraApplication).showCategoryScreen) {
            (application as ValmeraApplication).showCategoryScreen = false
            // A new student is also offered the free material.
            AfterSignupFragment().show(supportFragmentManager, "AfterSignupFragment")
            startActivity(
                Intent(activityContext, CategoryActivity::class.java)
                    .putExtra("IS_FROM_STUDENT", true)
            )
        }
    }

    override fun getPermissionEnums(vararg permissions: String): Array<PermissionEnum> {
        return studentHomeViewModel.getPermissions(*permissions)
    }

    /**
     * Stores the list as one JSON string under "packages" in the private "blocked_packages"
     * preferences, for example ["a.b","c.d"]. apply() writes to disk asynchronously.
     */
    override fun saveBlockedPackages(blockedPackages: ArrayList<String>) {
        val pref = getSharedPreferences("blocked_packages", Context.MODE_PRIVATE)
        val gson = Gson()
        pref.edit()
            .putString("packages", gson.toJson(blockedPackages))
            .apply()
    }

    override fun getOrganizationDetails(): OrganizationDetails? {
        return studentHomeViewModel.getOrganizationDetails()
    }

    /**
     * Forwards the new name only if the profile page is on screen. Other pages ignore it.
     */
    override fun onNameUpdated(name: String) {
        val currentFragment =
            pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment

        if (currentFragment is UserProfileFragment) {
            currentFragment.updateName(name)
        }
    }

    override fun onRefreshHomeData() {
        studentHomeViewModel.refreshHomeData()
    }

    /**
     * Same gating as onNameUpdated: only a visible profile page receives the state.
     */
    override fun updateProfileState(show: Boolean) {
        val currentFragment =
            pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment

        if (currentFragment is UserProfileFragment) {
            currentFragment.updateState(show)
        }
    }

    /**
     * Turns launch extras into batchCode and targetScreen. An explicit PARAM_TAB_NAME wins, and
     * notification parsing needs both "type" and "param_json_object". Any error, such as malformed
     * payload JSON, is caught and logged, leaving whatever was set before the failure.
     */
    override fun initViews() {
        try {
            if (intent == null) return

            targetScreen = intent.getStringExtra("PARAM_TAB_NAME")

            // A non-empty tab name returns here, with targetScreen already holding that name and
            // batchCode untouched.
            if (ViewUtils.isNotEmpty(targetScreen)) return

            val type = intent.getStringExtra("type") ?: return
            val payload = intent.getStringExtra("param_json_object") ?: return

            // Most notification types read batchCode from the payload. optString yields an empty
            // string when the key is missing. Each type also picks the sub-screen that
            // BatchesFragment should open. Unknown types change nothing.
            when (type) {

                AppConstants.NotificationType.BATCH_ANNOUNCEMENT.value -> {
                    batchCode = JSONObject(payload).optString("batchCode")
                    targetScreen = "AnnouncementHistoryFragment"
                }

                // Offline payments skip batchCode and targetScreen entirely and just open
                // payments.
                AppConstants.NotificationType.OFFLINE_PAY.value -> {
                    openPayments()
                }

                AppConstants.NotificationType.BATCH_ATTENDANCE.value,
                AppConstants.NotificationType.CLASS_FEEDBACK.value -> {
                    batchCode = JSONObject(payload).optString("batchCode")
                    targetScreen = StudentAttendanceFragment.TAG
                }

                AppConstants.NotificationType.TEST_MARKS.value -> {
                    batchCode = JSONObject(payload).optString("batchCode")
                    targetScreen = "BatchDetailsTestsFragment"
                }

                AppConstants.NotificationType.BATCH_TEST.value -> {
                    batchCode = JSONObject(payload).optString("batchCode")
                    targetScreen = "BatchDetailsTestsFragment"
                }

                // Timing notifications keep the batch code but clear targetScreen, so
                // setupNavigation does not try to switch tabs.
                AppConstants.NotificationType.BATCH_TIMING.value -> {
                    batchCode = JSONObject(payload).optString("batchCode")
                    targetScreen = null
                }

                AppConstants.NotificationType.RESOURCE_ADDED.value -> {
                    batchCode = JSONObject(payload).optString("batchCode")
                    targetScreen = "ResourcesFragment"
                }
            }

        } catch (e: Exception) {
            Logger.d(
                StudentHomeActivity::class.java.simpleName,
                "Handle notification ERROR : "
            )
            e.printStackTrace()
        }
    }

    override fun homeBinding(): HomeBinding {
        return binding
    }

    override fun onRefresh() {
        refreshFragments()
    }

    /**
     * Forwards the home action to the current page's onAddClicked, but only for the batches or
     * chats page. Other pages ignore it, and exceptions are logged.
     */
    override fun onHomeTabAction() {
        try {
            val params = HashMap<String, Any>()
            val fragment = pagerAdapter.getItem(binding.viewPagerHome.currentItem)

            when (fragment) {
                is BatchesFragment -> {
                    params.put("fromScreen", "BATCHES")
                    fragment.onAddClicked()
                }
                is ChatsListFragment -> {
                    params.put("fromScreen", "CHAT")
                    fragment.onAddClicked()
                }
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Uses a tabs response passed in the intent as JSON when there is one, which avoids a network
     * call. Otherwise it asks the view model to fetch the tabs, and the result arrives through
     * observeBottomTabs.
     */
    override fun proceedAfterPermission() {
        if (intent.hasExtra("PARAM_IS_HOME_TABS_RESPONSE")) {
            if (!isProgressShowing()) showProgressDialog()
            val response = Gson().fromJson(
                intent.getStringExtra("PARAM_IS_HOME_TABS_RESPONSE"),
                BottomTabsResponse::class.java
            )

            // Stores the reviewer flag before building tabs. -1 is stored when the response has no
            // data or no flag.
            studentHomeViewModel.getDataManager().setIsReviewer(response.data?.isReviewer ?: -1)
            handleTabsResponse(response)

            // Resets the application-wide counter once an intent-supplied response has been
            // handled.
            if (ValmeraApplication.tabsResponseCount > 0) {
                ValmeraApplication.tabsResponseCount = 0
            }
        } else {
            studentHomeViewModel.fetchBottomTabs()
        }
    }

    /**
     * Visits every pager page, not only the visible one. Only chats and timetable pages are
     * refreshed; other types are skipped.
     */
    override fun refreshFragments() {
        val pageCount = pagerAdapter.count
        for (index in 0 until pageCount) {
            val fragment = pagerAdapter.getItem(index)
            when (fragment) {
                is ChatsListFragment -> fragment.refreshList()
                is TimeTableFragment -> fragment.refreshList()
            }
        }
    }

    // ============================================================
    // View Model Setup
    // ============================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The binding must exist before setupViewModel and the observers, because their callbacks
        // write to binding views.
        binding = HomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupViewModel()

        initHome()
        studentHomeViewModel.initHomeData()

        // Handled before observers are attached, so lastFunnelAction is ready before any store tap
        // is tracked.
        handleIncomingIntent()
        observeViewModel()

        if (intent.getBooleanExtra("IS_CHAT_WITH_TUTOR_FLOW", false)) {
            // Chat-with-tutor and UTM are one-time actions triggered by an intent flag and an
            // application flag.
            getViewModel().startChatWithTutor()
        }
        if ((application as ValmeraApplication).showUtm) getViewModel().sendUtmEvent()
    }

    override fun onPause() {
        super.onPause()
        // Lifecycle callbacks only broadcast player actions: pause on pause and destroy, resume on
        // resume, stop on stop.
        dispatchPlayerAction(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE)
    }

    override fun onResume() {
        super.onResume()
        dispatchPlayerAction(AppConstants.PlayerAction.PLAYER_ACTION_RESUME)
    }

    override fun onDestroy() {
        super.onDestroy()
        dispatchPlayerAction(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE)
    }

    override fun onStop() {
        super.onStop()
        dispatchPlayerAction(AppConstants.PlayerAction.PLAYER_ACTION_STOP)
    }

    /**
     * Does nothing when the application context is not a ValmeraApplication.
     */
    private fun dispatchPlayerAction(action: AppConstants.PlayerAction) {
        (activityContext?.applicationContext as? ValmeraApplication)
            ?.getEventBus()
            ?.send(PlayerEvent(action, null))
    }

    fun setupViewModel() {
        // The view model comes from the activity's ViewModelProvider, so it survives configuration
        // changes and is shared with anything that asks this activity's provider for the same
        // class.
        studentHomeViewModel = ViewModelProvider(this, viewModelFactory).get(ParentHomeViewModel::class.java)
        activityComponent.inject(this)
    }

    fun observeViewModel() {
        // Every stream is observed with this activity as lifecycle owner, so callbacks stop after
        // destruction and resume with the latest value.
        studentHomeViewModel.getBottomTabsLiveData().observe(this) { observeBottomTabs(it) }
        studentHomeViewModel.getRoadblockLiveData().observe(this) { observeInAppRoadblock(it) }
        studentHomeViewModel.getChatDeeplinkLiveData().observe(this) { observeChatDeeplink(it) }
        studentHomeViewModel.getCategoryLiveData().observe(this) { observeCategoryRedirect(it) }
        studentHomeViewModel.getToolbarItemsLiveData().observe(this) {
            if (it.shouldHandle()) onToolbarItems(it.peekContent())
        }
        studentHomeViewModel.getAppSharingLiveData().observe(this) {
            if (it.shouldHandle()) showAppSharing(it.peekContent())
        }
        studentHomeViewModel.getDeeplinkTabLiveData().observe(this) { observeRedirectState(it) }
        studentHomeViewModel.getFeedbackLiveData().observe(this) { observeFeedbackState(it) }
        // Home data is refreshed and stickyCardVisible reset before the sticky-card stream is
        // observed, so the first emission decides afresh whether a card shows.
        studentHomeViewModel.refreshHomeData()
        stickyCardVisible = false
        studentHomeViewModel.getStickyCardLiveData().observe(this) { observeDynamicCard(it) }
        studentHomeViewModel.getDismissCardLiveData().observe(this) { observeBaseResponse(it) }
        studentHomeViewModel.getCouponApplyLiveData().observe(this) { observeCouponApply(it) }
        studentHomeViewModel.getGatewaysLiveData().observe(this) { observeGatewayPayload(it) }
        studentHomeViewModel.getRemoveCouponLiveData().observe(this) { observeCourseStatus(it) }
        studentHomeViewModel.getCartLiveData().observe(this) { observeCartState(it) }
    }

    private fun observeBottomTabs(resource: Resource<*>) {
        when (resource.status) {
            // The dialog is opened only if none is showing, so repeated LOADING emissions do not
            // stack dialogs. handleTabsResponse closes it on success.
            ResourceStatus.LOADING -> if (!isProgressShowing()) showProgressDialog()
            ResourceStatus.SUCCESS -> handleTabsResponse(resource.data as BottomTabsResponse?)
            ResourceStatus.ERROR -> hideProgressDialog()
            else -> {
            }
        }
    }

    /**
     * Always closes the progress dialog, even for a null response. Tabs are capped at five, the
     * most a Material bottom navigation bar accepts. For example, seven tabs become the first
     * five, copied into a new list.
     */
    fun handleTabsResponse(response: BottomTabsResponse?) {
        hideProgressDialog()
        response?.data?.let {
            it.tabs?.let { tabs ->
                if (ViewUtils.isGreaterThan(tabs.size, 5)) {
                    val reducedTabs = ArrayList(tabs.subList(0, 5))
                    setupBottomTabs(reducedTabs, response.data?.subscription)
                } else {
                    setupBottomTabs(tabs, response.data?.subscription)
                }
            }
        }
    }

    // ============================================================
    // UI Setup
    // ============================================================

    fun setupBottomTabs(tabs: ArrayList<BottomTabs>, fixedModel: FixedModel?) {

        // The stored list becomes the source of truth for index lookups: menu item ids equal
        // positions in this list.
        bottomTabs = tabs
        val menu = binding.bottomView.menu

        tabs.forEachIndexed { index, tab ->

            val existingFragment = BatchDetailsPagerAdapter.findFragment(
                supportFragmentManager,
                binding.viewPagerHome.id,
                pagerAdapter.getTabPosition(tab.name)
            )

            // Reuses whatever findFragment returns for this tab's pager position, for example a
            // fragment the system restored, and creates a new fragment only when it returns null.
            // Unknown screens get an EmptyViewFragment, so pager pages and tabs stay aligned.
            val fragment = existingFragment ?: when (tab.screen) {

                "SCREEN_BATCHES" ->
                    BatchesFragment.newInstance(batchCode, targetScreen)

                "SCREEN_CHATS" ->
                    ChatsListFragment.newInstanceForMessage(chatMessage)

                "SCREEN_TIMETABLE" ->
                    TimeTableFragment.newInstance()

                "SCREEN_GROW",
                "SCREEN_HOME" ->
                    DynamicCardsFragment.newInstance(tab.query, fixedModel, false, tab.screen)

                "SCREEN_STORE" ->
                    DynamicStoreFragment.newInstance(tab.query, index != 0)

                "SCREEN_STORE_OLD" ->
                    VideoStoreFragment.newInstance("")

                "SCREEN_REPORTS" ->
                    StudentDashboardFragment.newInstance()

                "SCREEN_PROFILE" ->
                    UserProfileFragment.newInstance(studentHomeViewModel.getCurrentUser().id, "")

                else -> EmptyViewFragment()
            }

            // Every tab gets a pager page, but only the first five become menu items. The page
            // order matches the tab order.
            pagerAdapter.addFragment(fragment, tab.name)

            // The item id is the tab's index, which the selection listener, showBadge and
            // loadMenuIcon all rely on.
            if (menu.size() < 5) {

                menu.add(
                    Menu.NONE,
                    index,
                    Menu.NONE,
                    tab.name
                ).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                // Right after the add, a size of 1 means this is the first item. It starts with
                // its selected icon, because it is selected by default.
                loadMenuIcon(
                    if (menu.size() == 1) tab.selectedImageUrl else tab.imageUrl,
                    index
                )

                if (ViewUtils.isTrue(tab.isHighlighted)) {
                    showTabBadge(tab)
                }
            }
        }

        // Each menu.add rebuilds the item views, so the "new" badges go on once every item is in.
        val bottomMenuView = binding.bottomView.getChildAt(0) as? BottomNavigationMenuView
        tabs.forEachIndexed { index, tab ->
            if (index < menu.size() && tab.isNew == AppConstants.TriState.YES.value) {

                val badgeView = LayoutInflater.from(this)
                    .inflate(R.layout.view_new_badge, bottomMenuView, false)

                val itemView = bottomMenuView?.getChildAt(index) as? BottomNavigationItemView
                itemView?.addView(badgeView)
            }
        }

        // The page limit equals the page count, so every tab's fragment stays alive when swiping.
        // For example, five tabs give a limit of five.
        binding.viewPagerHome.adapter = pagerAdapter
        binding.viewPagerHome.offscreenPageLimit = pagerAdapter.count
        binding.tabLayout.setupWithViewPager(binding.viewPagerHome)

        setupNavigation()

        // Sets the FAB only when the current page is the batches tab: hidden if the stored batch
        // FAB flag is true, shown otherwise.
        val currentTabs = bottomTabs
        if (currentTabs != null && currentTabs[binding.viewPagerHome.currentItem].screen == "SCREEN_BATCHES") {
            if (ViewUtils.isTrue(getViewModel().getDataManager().getBatchFabFlag())) {
                binding.fabAction.hide()
            } else {
                binding.fabAction.show()
            }
        }

        // onPageSelected does not fire for the page that is already showing, so its data is loaded
        // here. Errors are logged.
        try {
            pagerAdapter.getItem(binding.viewPagerHome.currentItem).let {
                if (it is BaseFragment) it.loadData()
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * A null URL keeps the current icon. Glide loads a 48-pixel bitmap asynchronously, and the
     * menu item is looked up by id when the image arrives, since ids are tab indices.
     */
    fun loadMenuIcon(iconUrl: String?, index: Int) {
        if (iconUrl == null) return

        Glide.with(baseContext)
            .applyDefaultRequestOptions(RequestOptions().override(48))
            .asBitmap()
            .load(iconUrl)
            .into(object : SimpleTarget<Bitmap>() {

                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    // findItem can return null if the menu was rebuilt without this id. In that
                    // case the bitmap is dropped.
                    val menuItem = binding.bottomView.menu.findItem(index)
                    menuItem?.icon = BitmapDrawable(resources, resource)
                }

                override fun onLoadFailed(drawable: Drawable?) {
                    super.onLoadFailed(drawable)
                    // Load the icon again over http
                    Glide.with(baseContext)
                        .asBitmap()
                        .load(iconUrl.replace("https://", "http://"))
                        .into(MenuIconTarget(index))
                }
            })
    }

    /**
     * On success the card is hidden first and shown again only when data exists, so an empty
     * response clears a stale card. An error also hides it.
     */
    private fun observeDynamicCard(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.SUCCESS -> {
                binding.stickyCard.cardContainer.visibility = View.GONE
                stickyCardVisible = false
                val model = resource.data as DynamicCardCommonResponseModel?
                if (model?.data != null) {
                    showCourseStickyCard((resource.data as DynamicCardCommonResponseModel).data)
                }
            }

            ResourceStatus.ERROR -> {
                binding.stickyCard.cardContainer.visibility = View.GONE
                stickyCardVisible = false
            }
            else -> {}
        }
    }

    /**
     * Only a successful result opens feedback, and showFeedbackActivity itself checks a one-shot
     * flag.
     */
    private fun observeFeedbackState(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.SUCCESS -> showFeedbackActivity()
            else -> {}
        }
    }

    private fun observeRedirectState(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> if (!isProgressShowing()) showProgressDialog()

            // The success payload is a numeric string: "0" opens the joined batch and any other
            // number selects the home tab. handleRedirectTab shows both cases.
            ResourceStatus.SUCCESS -> {
                hideProgressDialog()
                (resource.data as String?)?.let { handleRedirectTab(it.toInt()) }
            }

            ResourceStatus.ERROR -> {
                hideProgressDialog()
                val error = resource.error
                if (error != null) {
                    val errorDTO = (error as ResourceError).retrofitException
                    if (errorDTO != null) {
                        // 400 shows the message. 404 shows it and reopens the batch code dialog with
                        // the response data. Any other code shows the message and falls back to the
                        // home tab.
                        when (errorDTO.code) {
                            HttpURLConnection.HTTP_BAD_REQUEST -> showError(errorDTO.errorMessage)
                            HttpURLConnection.HTTP_NOT_FOUND -> {
                                showError(errorDTO.errorMessage)
                                (resource.data as String?)?.let { showBatchCodeDialog(it) }
                            }
                            else -> {
                                showError(errorDTO.errorMessage)
                                targetScreen = "SCREEN_HOME"
                                selectTabFromCurrent()
                            }
                        }
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * For example, 0 calls openBatchDeeplinkIntent, while 1 or 2 set targetScreen to "SCREEN_HOME"
     * and select that tab after the next layout pass.
     */
    fun handleRedirectTab(redirectType: Int) {
        if (redirectType == 0) {
            openBatchDeeplinkIntent()
        } else {
            targetScreen = "SCREEN_HOME"
            selectTabFromCurrent()
        }
    }

    private fun observeCategoryRedirect(shouldRedirect: Boolean?) {
        if (shouldRedirect == true) openCategoryIfNeeded()
    }

    fun onToolbarItems(data: ArrayList<ToolbarItem>?) {
    }

    /**
     * Handles the result of dismissing the sticky card. A non-empty server message is shown, and
     * the card is hidden and marked not visible. Other statuses are ignored.
     */
    private fun observeBaseResponse(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.SUCCESS -> {
                stickyCardVisible = false
                val model = resource.data as BaseResponseModel?
                if (ViewUtils.isNotEmpty(model?.message)) {
                    (resource.data as BaseResponseModel?)?.message?.let { showMessage(it) }
                }
                binding.stickyCard.cardContainer.visibility = View.GONE
            }
            else -> {}
        }

    }

    /**
     * Handles the applyCoupon result from onCheckoutDeeplink. A non-null errors list means the
     * coupon was rejected: its first message is shown and checkout falls back to the pending
     * deeplink. A null list stores the redemption id and moves on to fetching gateways.
     */
    private fun observeCouponApply(resource: Resource<*>){
        when (resource.status) {
            ResourceStatus.LOADING -> if (!isProgressShowing()) showProgressDialog()

            ResourceStatus.SUCCESS -> {
                hideProgressDialog()
                // also returns the list itself, so coupon is non-null exactly when the response
                // has an errors list, and the branch below then stays skipped.
                val coupon = (resource.data as CourseCouponApplyModel?)?.errors?.also {
                    if (ViewUtils.isNotEmpty(it[0].message)) {
                        it[0].message?.let { msg -> showMessage(msg) }
                    }
                    navigateToPendingDeeplink()
                }
                if (coupon == null) {
                    redemptionId = (resource.data as CourseCouponApplyModel?)?.data?.redemptionId
                    getViewModel().fetchPaymentGateways(checkoutDeeplink)
                }

            }
            // A failed request abandons checkout in the same way: it removes any coupon, goes to
            // the pending deeplink, and shows the HTTP error message when present.
            ResourceStatus.ERROR -> {
                hideProgressDialog()
                navigateToPendingDeeplink()
                val error = resource.error
                if (error is ResourceError && error.retrofitException != null) {
                    error.retrofitException?.let { showMessage(it.errorMessage) }
                }
            }
            else -> {}
        }
    }
    /**
     * Second checkout step: the gateway list leads to either a method picker or an order with the
     * default gateway. A failure abandons checkout as in observeCouponApply.
     */
    private fun observeGatewayPayload(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> if (!isProgressShowing()) showProgressDialog()

            ResourceStatus.SUCCESS -> {
                hideProgressDialog()
                handleGatewayPayload(resource.data as GatewaysPayloadData?)
            }

            ResourceStatus.ERROR -> {
                hideProgressDialog()
                navigateToPendingDeeplink()
                val error = resource.error
                if (error is ResourceError && error.retrofitException != null) {
                    error.retrofitException?.let { showMessage(it.errorMessage) }
                }
            }
            else -> {}
        }
    }
    fun handleGatewayPayload(response: GatewaysPayloadData?) {
        // A coupon code without a redemption id means the coupon was not accepted, so checkout
        // stops. For example, couponCode "SAVE10" with a null redemptionId goes to the pending
        // deeplink instead of creating an order.
        if (ViewUtils.isNotEmpty(recentCourseInfo?.couponCode) && redemptionId.isNullOrEmpty()) {
            navigateToPendingDeeplink()
            return
        }

        // With showModal true, the user picks a method in a bottom sheet, which calls back
        // onPaymentMethodSelected. Otherwise the order is created straight away with the default
        // gateway and no method code.
        if (ViewUtils.isTrue(response?.response?.showModal)) {
            SelectPaymentMethodBottomSheet(
                this,
                response?.response?.methods
            )
                .show(supportFragmentManager, "PaymentMethodBottomSheet")
        } else {
            openAppStoreLink(response?.response?.defaultGatewayCode, null)
        }
    }
    /**
     * Handles the removeCoupon result. Success only closes the progress dialog, and failure also
     * shows the server message.
     */
    private fun observeCourseStatus(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.SUCCESS -> hideProgressDialog()
            ResourceStatus.ERROR -> {
                hideProgressDialog()
                val error = resource.error
                if (error is ResourceError && error.retrofitException != null) {
                    error.retrofitException?.let { showMessage(it.errorMessage) }
                }
            }
            else -> {}
        }
    }

    /**
     * Third checkout step: stores the created cart, asks for coupon removal, then routes by
     * gateway code. The first code and unknown codes use the in-app payment screen. Two other
     * codes instead navigate to the cart's own deeplink with the current user's type.
     */
    private fun observeCartState(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> if (!isProgressShowing()) showProgressDialog()

            ResourceStatus.SUCCESS -> {
                hideProgressDialog()
                dataCart = (resource.data as DataCart?)
                // Runs before the payment starts. It calls removeCoupon only when both a coupon
                // code and deeplinkParamFive are non-empty.
                clearCouponState()
                    when (dataCart?.gatewayCode) {
                    AppConstants.PaymentGateway.RAZORPAY.value ->  startOnlinePayment(dataCart)
                    AppConstants.PaymentGateway.TAZAPAY.value -> {
                        dataCart?.deepLink?.let { deeplinkModel ->
                            DeeplinkNavigator.navigate(this, deeplinkModel, getViewModel().getCurrentUser().type)
                        }
                    }
                    AppConstants.PaymentGateway.RAPIDPAY.value ->  {
                        dataCart?.deepLink?.let { deeplinkModel ->
                            DeeplinkNavigator.navigate(this, deeplinkModel, getViewModel().getCurrentUser().type)
                        }
                    }
                        else -> startOnlinePayment(dataCart)
                    }
                }

            // A 400 goes to the pending deeplink and returns without showing a message;
            // navigateToPendingDeeplink already asks for coupon removal. Other HTTP errors show
            // the message and request removal directly.
            ResourceStatus.ERROR -> {
                    hideProgressDialog()
                    val error = resource.error
                    if (error is ResourceError && error.retrofitException != null) {
                        if (error.retrofitException?.code == HttpURLConnection.HTTP_BAD_REQUEST) {
                            navigateToPendingDeeplink()
                            return
                        }
                        error.retrofitException?.let { showMessage(it.errorMessage) }
                        clearCouponState()
                    }
                }
            else -> {}
        }
    }

    /**
     * Walks the roadblocks in order, skipping any whose category id is already in the data
     * manager's shown-roadblocks map. It tries only the first unseen one, and break runs whether
     * or not the image later loads. For example, with [A shown, B, C], only B is loaded.
     */
    private fun observeInAppRoadblock(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.SUCCESS -> {
                val model = resource.data as InAppRoadblockResponseModel?
                model?.data?.let { roadblocks ->
                    for (data in roadblocks) {
                        if (getViewModel().getDataManager().getShownRoadblocks().isNotEmpty() &&
                            getViewModel().getDataManager().getShownRoadblocks().containsKey(data.roadblockCategoryId)
                        ) {
                            continue
                        }
                        // Only the first roadblock that was not shown yet is loaded
                        Glide.with(this)
                            .asBitmap()
                            .load(data.creative)
                            .listener(object : RequestListener<Bitmap> {
                                // The dialog is shown only once the creative bitmap is ready.
                                // Returning true tells Glide the event was consumed.
                                override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                                    FullScreenDialog.newInstance(data, resource, getViewModel().getDataManager()).show(supportFragmentManager, "FullScreenDialog")
                                    return true
                                }
                                // A failed creative shows nothing, and later roadblocks in the
                                // list are not tried for this response.
                                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
                                    return true
                                }
                            })
                            .submit()
                        break
                    }
                }
            }

            else -> {}
        }
    }


    // ============================================================
    // Navigation
    // ============================================================

    fun setupNavigation() {

        // Removing before adding keeps a single registration even when setupBottomTabs runs more
        // than once.
        binding.viewPagerHome.removeOnPageChangeListener(pageChangeListener)
        binding.viewPagerHome.addOnPageChangeListener(pageChangeListener)

        // Only a non-null target triggers tab selection. A PARAM_BATCH_CODE extra is then also
        // checked, and the result arrives through the redirect stream.
        if (targetScreen != null) {
            selectTabFromCurrent()
            if (intent.hasExtra("PARAM_BATCH_CODE")) {
                val batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
                if (ViewUtils.isNotEmpty(batchCode)) {
                    getViewModel().checkBatchCode(batchCode)
                }
            }
        }

        // menuItem.itemId is the tab index, used to find the tab name and then the pager position.
        // The pager switch fires onPageSelected, which does the remaining per-page work.
        binding.bottomView.setOnNavigationItemSelectedListener { menuItem ->

            binding.viewPagerHome.setCurrentItem(
                pagerAdapter.getTabPosition(
                    bottomTabs?.get(menuItem.itemId)?.name
                ),
                true
            )

            // The selected icon is found by matching the tab name against the item title.
            // onPageSelected later restores the unselected icon of the tab being left.
            bottomTabs?.firstOrNull { it.name == menuItem.title }?.selectedImageUrl?.let {
                loadMenuIcon(it, menuItem.itemId)
            }

            // A store tab tap records a visit event, a funnel event carrying lastFunnelAction, and
            // a store-icon click.
            if (bottomTabs?.get(menuItem.itemId)?.screen == "SCREEN_STORE") {
                trackVisitedStore("visited_store")
                getViewModel().logFunnelEvent(
                    FunnelEvent.STORE_OVERVIEW.eventId, null, null, null, lastFunnelAction
                )
                Analytics.trackEvent("store_icon_click", HashMap(), this)
            }

            // Returning true lets the bottom bar show the item as selected.
            true
        }

        // ViewPager does not call onPageSelected for the page already shown when a listener is
        // added. When setup leaves the pager past page 0, the selection logic is run by hand.
        if (binding.viewPagerHome.currentItem > 0) {
            pageChangeListener.onPageSelected(binding.viewPagerHome.currentItem)
        }

        // Keeps the bottom bar in step with the stored tab index after a rebuild.
        binding.bottomView.selectedItemId = selectedTabIndex
    }

    /**
     * Captures the tab list now but reads targetScreen when the posted block runs, after the
     * pending layout. Empty tabs are logged and nothing is selected.
     */
    fun selectTabFromCurrent() {
        val tabs = bottomTabs

        binding.viewPagerHome.post {

            if (tabs.isNullOrEmpty()) {
                ErrorLogger.logException(Exception("Error: Can't navigate to specific tab as tabs are empty"))
                return@post
            }

            // Matching ignores case and picks the first tab whose screen equals targetScreen, so
            // "screen_home" finds a "SCREEN_HOME" tab.
            val isAvailable = tabs.indices.any { index ->
                tabs[index].screen?.equals(targetScreen, true) == true
            }

            var tabIndex = tabs.indexOfFirst { tab ->
                tab.screen?.equals(targetScreen, true) == true
            }

            // With no store tab, a "SCREEN_STORE" target falls back to the old store tab. forEach
            // keeps overwriting, so the last such tab wins. For example, [HOME, STORE_OLD,
            // PROFILE] gives index 1.
            if (!isAvailable && targetScreen.equals("SCREEN_STORE", true)) {
                tabs.indices.forEach { index ->
                    if (tabs[index].screen?.equals("SCREEN_STORE_OLD", true) == true) {
                        tabIndex = index
                    }
                }
            }

            // Only positions that exist in the menu are selected. Setting selectedItemId runs the
            // bottom bar's listener, which moves the pager.
            if (tabIndex != -1 && tabIndex < binding.bottomView.menu.size()) {
                binding.bottomView.selectedItemId = tabIndex
            }
        }
    }

    /**
     * Central per-page logic, shared by real swipes and tab taps and called by hand from
     * setupNavigation.
     */
    private val pageChangeListener = object : ViewPager.OnPageChangeListener {

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
            // Not used
        }

        // Called with the position of the page that was switched to
        @SuppressLint("RestrictedApi")
        override fun onPageSelected(position: Int) {

            // selectedTabIndex still points at the old tab here, so its unselected icon is
            // restored before the index moves to the new position.
            bottomTabs?.let { tabs ->
                loadMenuIcon(tabs[selectedTabIndex].imageUrl, selectedTabIndex)
                trackTabClick(tabs[position].name, position)
            }

            // Updated before refreshing, clearing search and handling badges, all of which work on
            // the new page.
            selectedTabIndex = position
            refreshFragments()
            clearSearch()

            val fragment = pagerAdapter.getItem(position) as BaseFragment
            val isDynamicFragment = fragment is DynamicCardsFragment

            // The player is paused on every page except dynamic cards pages.
            if (!isDynamicFragment) {
                (activityContext?.applicationContext as? ValmeraApplication)
                    ?.getEventBus()
                    ?.send(
                        PlayerEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null)
                    )
            }

            // Opening a tab clears its badge, for example the chats badge set by
            // onGlobalSocketEvent.
            showBadge(selectedTabIndex, false)

            // The card shows only when stickyCardVisible is true and the page is not batches. For
            // example, with a visible card, the profile page shows it and the batches page hides
            // it.
            binding.stickyCard.cardContainer.visibility = ViewUtils.toVisibility(
                stickyCardVisible && if (fragment is BatchesFragment) false else true
            )

            when (fragment) {

                is BatchesFragment -> {
                    if (ViewUtils.isTrue(getViewModel().getDataManager().getBatchFabFlag())) {
                        binding.fabAction.hide()
                    } else {
                        binding.fabAction.show()
                    }
                }

                is ChatsListFragment -> {
                    fragment.registerHomeTabListener()
                    binding.fabAction.hide()

                    val params = HashMap<String, Any>().apply {
                        put("screen_name", "home")
                    }

                    Analytics.trackEvent(
                        "chat_icon_click",
                        params,
                        this@StudentHomeActivity
                    )

                    sendChatListOpenEvent()
                }

                is StudentDashboardFragment -> binding.fabAction.hide()

                is DynamicCardsFragment -> binding.fabAction.hide()

                is DynamicStoreFragment -> binding.fabAction.hide()

                is UserProfileFragment -> binding.fabAction.hide()

                is VideoStoreFragment -> binding.fabAction.hide()
            }

            // Lazy loading: a page loads its data the first time it is selected, and only when it
            // is attached to the activity.
            if (!fragment.isDataLoaded() && fragment.isAdded) {
                fragment.loadData()
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
        }
    }

    /**
     * index is a menu position. The badge is created on demand for that item's id, and only its
     * visibility changes; it is always green.
     */
    fun showBadge(index: Int, shouldShow: Boolean) {

        val menuItem = binding.bottomView.menu.getItem(index)
        val itemId = menuItem.itemId
        val drawable = binding.bottomView.getOrCreateBadge(itemId)

        drawable.isVisible = shouldShow
        drawable.backgroundColor = Color.GREEN
    }

    /**
     * Looks up the tab's position by equality in bottomTabs and shows a green badge on the
     * matching menu item. It returns when bottomTabs is null.
     */
    fun showTabBadge(tab: BottomTabs) {
        val index = bottomTabs?.indexOf(tab)
        val menu = binding.bottomView.menu
        if (index == null) return

        val drawable = binding.bottomView.getOrCreateBadge(menu.getItem(index).itemId)
        drawable.isVisible = true
        drawable.backgroundColor = Color.GREEN
    }

    /**
     * Sends screen "home", the tab name when present, and the position. For example, the third
     * tab, "Store", gives tab_name "Store" and position 2. Errors are logged.
     */
    fun trackTabClick(name: String?, index: Int) {
        try {
            val params = HashMap<String, Any>().apply {
                put("screen_name", "home")
                name?.let { put("tab_name", it) }
                put("position", index)
            }
            Analytics.trackEvent("tab_card_click", params, this)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Builds the event from recentCourseInfo. String values come from toString(), and the coupon
     * code is added only when a coupon is applied. screen_name is always "sticky_card".
     */
    fun trackStickyCardEvent(eventName: String) {
        try {
            val params = HashMap<String, Any>().apply {

                // Only the first course id is sent, and only when the list has at least one entry.
                if (ViewUtils.isGreaterThan(recentCourseInfo?.courseList?.size, 0)) {
                    put("course_id", recentCourseInfo?.courseList?.get(0).toString())
                }

                put("course_name", recentCourseInfo?.courseName.toString())
                put("course_price", recentCourseInfo?.currentAmount.toString())
                put("has_coupon", ViewUtils.isTrue(recentCourseInfo?.isCouponApplied).toString())

                if (ViewUtils.isTrue(recentCourseInfo?.isCouponApplied)) {
                    put("coupon_code", recentCourseInfo?.couponCode.toString())
                }

                put(
                    "is_installment",
                    ViewUtils.isTrue(recentCourseInfo?.installmentId).toString()
                )

                put(
                    "screen_name",
                    KEY_STICKY_CARD.lowercase(Locale.ROOT)
                )
            }

            Analytics.trackEvent(eventName, params, this)

        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }
    // ============================================================
    // Deeplink Navigation
    // ============================================================

    fun handleIncomingIntent() {
        // The extra's value is used as the dialog's message. Errors are logged, and the rest of
        // the method still runs.
        if (intent.hasExtra("OPEN_BATCH_REQUEST")) {
            try {
                val batch_code = intent.getStringExtra("OPEN_BATCH_REQUEST")
                showBatchCodeDialog(batch_code)
            } catch (e: Exception) {
                ErrorLogger.logException(e)
            }
        }

        val screen = intent.getStringExtra("PARAM_ACTIVITY_NAME")
        lastFunnelAction = intent.getStringExtra("LAST_FUNNEL_ACTION")
        if (lastFunnelAction.isNullOrEmpty()) lastFunnelAction = "default"

        // Opens free resources on top of home, passing the tab name and video id from the same
        // intent.
        if (screen.equals("SCREEN_MATERIAL", true)) {
            FreeResourcesActivity.start(
                this,
                intent.getStringExtra("PARAM_TAB_NAME"),
                intent.getStringExtra("PARAM_VIDEO_ID")
            )
        }
    }

    /**
     * Opens the joined batch's details and does nothing without a batch code. The tab name
     * defaults to "OVERVIEW" when the extra is missing or empty, and the video id is passed as is.
     */
    fun openBatchDeeplinkIntent() {
        val paramOne = studentHomeViewModel.joinedBatchCode
        var paramTwo = intent.getStringExtra("PARAM_BATCH_TAB_NAME")
        val paramThree = intent.getStringExtra("PARAM_VIDEO_ID")
        if (paramTwo.isNullOrEmpty()) paramTwo = "OVERVIEW"

        if (ViewUtils.isNotEmpty(paramOne)) {
            val deeplink = DeeplinkModel().apply {
                screen = "SCREEN_BATCH_DETAILS"
                this.paramOne = paramOne
                this.paramTwo = paramTwo
                this.paramThree = paramThree
            }
            DeeplinkNavigator.navigate(this, deeplink, null)
        }
    }

    /**
     * Asks for coupon removal first, then opens the fallback. The pending deeplink is kept, so a
     * later abandonment reuses it. With no pending deeplink, only removal happens.
     */
    fun navigateToPendingDeeplink() {
        clearCouponState()
        pendingDeeplink?.let {
            DeeplinkNavigator.navigate(this, it, null)
        }
    }

    // ============================================================
    // Feedback / Category
    // ============================================================

    fun showFeedbackActivity() {
        // One-shot, like openCategoryIfNeeded: the application flag is cleared before the screen
        // opens.
        if ((application as ValmeraApplication).showFeedbackScreen) {
            (application as ValmeraApplication).showFeedbackScreen = false
            startActivity(Intent(activityContext, FeedbackActivity::class.java))
        }
    }

    override fun onInfoAction() {}

    //============================================================
    //Coupon , Order , and Payment related code
    //============================================================

    override fun onCheckoutDeeplink(
        pendingDeeplinkModel: DeeplinkModel?,
        checkoutDeeplinkModel: DeeplinkModel?
    ) {
        // Both deeplinks are stored before the screen check, so the fallback is kept even for
        // non-checkout screens, which stop here.
        this.pendingDeeplink = pendingDeeplinkModel
        this.checkoutDeeplink = checkoutDeeplinkModel

        // Only "PAYMENT_CHECKOUT" starts the chain. paramFive is kept for coupon removal,
        // paramThree for createOrder, and paramFour is parsed into recentCourseInfo, replacing the
        // sticky card's copy.
        if (checkoutDeeplinkModel?.screen == "PAYMENT_CHECKOUT") {
            deeplinkParamFive = checkoutDeeplinkModel.paramFive
            deeplinkParamThree = checkoutDeeplinkModel.paramThree
            recentCourseInfo = Gson().fromJson(
                checkoutDeeplinkModel.paramFour,
                RecentCourseInfoCardModel::class.java
            )

            // A coupon code sends the flow through applyCoupon and observeCouponApply first.
            // Without one, gateways are fetched at once.
            if (ViewUtils.isNotEmpty(recentCourseInfo?.couponCode)) {
                getViewModel().applyCoupon(
                    recentCourseInfo?.couponCode,
                    recentCourseInfo?.courseStringArray
                )
            } else {
                getViewModel().fetchPaymentGateways(checkoutDeeplinkModel)
            }
        }
    }

    /**
     * Creates the order with the gateway and optional method, plus course, coupon and redemption
     * data. The org colour is sent without "#", so "#3C4852" becomes "3C4852". The result arrives
     * in observeCartState.
     */
    fun openAppStoreLink(gatewayCode: String?, methodCode: String?) {
        val courseInfo = recentCourseInfo

        getViewModel().createOrder(
            deeplinkParamThree,
            gatewayCode,
            courseInfo?.courseList,
            redemptionId,
            courseInfo?.currentAmount,
            courseInfo?.couponCode,
            courseInfo?.isCouponApplied,
            courseInfo?.deliveryAddressId,
            courseInfo?.returnUrl,
            null,
            null,
            methodCode,
            getViewModel().getDataManager().getOrgColor()?.replace("#", "")
        )
    }

    /**
     * Both a coupon code and deeplinkParamFive must be non-empty. Otherwise nothing is sent.
     */
    fun clearCouponState() {
        if (ViewUtils.isNotEmpty(recentCourseInfo?.couponCode) && ViewUtils.isNotEmpty(deeplinkParamFive)) {
            getViewModel().removeCoupon(deeplinkParamFive)
        }
    }

    /**
     * Packs the order, course, coupon and gateway data into extras for CommonOnlinePayActivity.
     */
    fun startOnlinePayment(dataCart: DataCart?) {
        val intent = Intent(this, CommonOnlinePayActivity::class.java)
            .putExtra("PARAM_AMOUNT", recentCourseInfo?.currentAmount)
            .putExtra("PARAM_ID", dataCart?.orderId)
            .putExtra("PARAM_ID_LABEL", "orderId")
            .putExtra("PARAM_IS_COUPON_APPLIED", recentCourseInfo?.isCouponApplied)
            .putExtra("PARAM_COUPON_CODE", recentCourseInfo?.couponCode)
            .putExtra("PARAM_REDEMPTION_ID", redemptionId)
            .putExtra("PARAM_COURSE_ID", recentCourseInfo?.courseList?.get(0).toString())
            .putExtra("PARAM_COURSE_NAME", recentCourseInfo?.courseName)
            .putExtra("PARAM_GATEWAY_ORDER_ID", dataCart?.gatewayOrderId)
            .putExtra("PARAM_GATEWAY_KEY", dataCart?.gatewayKey)
            .putExtra("PARAM_GATEWAY_NOTES", dataCart?.gatewayNotes)
            .putExtra("PARAM_PREFILL_DATA", dataCart?.prefillData)
            .putExtra("PARAM_GATEWAY_CONFIG", dataCart?.gatewayConfig)
            .putExtra("PARAM_TIMEOUT", (dataCart?.gatewayTimeout ?: null).toString())

        // Launching through paymentLauncher routes the outcome back to its callback, which opens
        // the completion or error URL.
        paymentLauncher.launch(intent)
    }

    companion object {
        private const val KEY_STICKY_CARD = "sticky_card"
    }

    /**
     * Called back by SelectPaymentMethodBottomSheet, and carries the chosen gateway and method
     * codes into order creation.
     */
    override fun onPaymentMethodSelected(methodModel: GatewayMethodModel) {
            openAppStoreLink(methodModel.gatewayCode, methodModel.methodCode)
    }
    /**
     * Links a batch-code dialog to this activity. Confirming submits the code, and both buttons
     * clear the input before dismissing.
     */
    inner class InputDialogListener(
        private val dialog: CommonInputDialog,
        private val activity: StudentHomeActivity
    ) : CommonInputDialogListener {
        override fun onConfirm(text: String) {
            // An empty confirm leaves the dialog open. Otherwise the code is lowercased with the
            // default locale, so "AB12X" is submitted as "ab12x".
            if (text.isNotEmpty()) {
                dialog.setInputText("")
                activity.hideKeyboard()
                activity.studentHomeViewModel.submitBatchCode(text.lowercase(Locale.getDefault()))
                dialog.dismiss()
            }
        }

        /**
         * Cancel always dismisses, whatever was typed.
         */
        override fun onCancel(text: String) {
            dialog.setInputText("")
            dialog.dismiss()
        }
    }

    /**
     * Same icon update as the first target in loadMenuIcon, used for the second load attempt.
     * Failures there are ignored.
     */
    inner class MenuIconTarget(private val index: Int) : SimpleTarget<Bitmap>() {

        override fun onResourceReady(
            resource: Bitmap,
            transition: Transition<in Bitmap>?
        ) {
            val menuItem = binding.bottomView.menu.findItem(index)
            menuItem?.icon = BitmapDrawable(resources, resource)
        }
    }

    /**
     * message is the dialog's last argument, so callers can show, for example, the intent's batch
     * request value or server data.
     */
    override fun showBatchCodeDialog(message: String?) {
        val dialog = CommonInputDialog.newInstance(
            getString(R.string.enter_batch_code),
            getString(R.string.cancel),
            getString(R.string.ok),
            getString(R.string.fragment_overview_id_tv_batch_code_text),
            false,
            message
        )
        dialog.setListener(InputDialogListener(dialog, this))
        dialog.show(supportFragmentManager, CommonInputDialog.TAG)
    }
}
