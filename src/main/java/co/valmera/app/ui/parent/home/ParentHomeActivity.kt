/*
 * Runs the parent home screen: a bottom navigation bar and a ViewPager whose pages are built from
 * the tab list the view model delivers. onCreate inflates the layout, creates the view model,
 * reads launch extras and then starts observing. Each successful tab response goes through
 * setupTabs, which builds one fragment per tab and, for the first five, a menu item whose itemId
 * equals the tab's index, so item id, tab index and menu position are used interchangeably.
 * pageChangeListener and onNavItemSelected keep the pager and the bar in step through the shared
 * selectedTab and tabList. Lifecycle callbacks and page changes send pause, resume and stop
 * actions to the application event bus.
 */
package co.valmera.app.ui.parent.home

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem

import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.chat.DbMessage
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import co.valmera.app.data.model.tabs.BottomTabs
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.BaseHomeActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.EmptyViewFragment
import co.valmera.app.ui.common.chatV2.FeedbackActivity
import co.valmera.app.ui.common.chatV2.options.CategoryActivity
import co.valmera.app.ui.common.dynamicStore.DynamicStoreFragment
import co.valmera.app.ui.common.dynamiccard.DynamicCardsFragment
import co.valmera.app.ui.common.freeresources.FreeResourcesActivity
import co.valmera.app.ui.common.userprofile.UserProfileFragment
import co.valmera.app.ui.common.userprofile.batchprogress.BatchProgressFragment
import co.valmera.app.ui.common.userprofile.infofragment.InfoFragment
import co.valmera.app.ui.common.videostore.VideoStoreFragment
import co.valmera.app.ui.student.attendance.StudentAttendanceFragment
import co.valmera.app.ui.student.dashboard.StudentDashboardFragment
import co.valmera.app.ui.student.home.batcheslist.BatchesFragment
import co.valmera.app.ui.tutor.home.chatslist.ChatsListFragment
import co.valmera.app.ui.tutor.home.timetable.list.TimeTableFragment
import co.valmera.app.utils.AppConstants
import co.valmera.app.ui.adapters.BatchDetailsPagerAdapter
import co.valmera.app.utils.ViewUtils
import co.valmera.app.databinding.HomeBinding
import com.bumptech.glide.request.target.CustomTarget as g_2
import com.bumptech.glide.request.transition.Transition as b_2
import co.valmera.app.utils.DeeplinkNavigator
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.Logger
import org.json.JSONObject
import co.valmera.app.utils.analytics.Analytics
import co.valmera.app.events.PlayerActionEvent as AppEvent
import co.valmera.app.ui.parent.home.ParentHomeViewModel

import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView

class ParentHomeActivity : BaseHomeActivity(),
        BatchesFragment.Listener,
        TimeTableFragment.OnFragmentInteractionListener,
        ChatsListFragment.FragmentListener,
        InfoFragment.Listener,
        BatchProgressFragment.Listener,
        UserProfileFragment.Listener {

    /**
     * Assigned first in onCreate; the overridden binding property reads it, so reading binding
     * before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var binding2: HomeBinding

    /**
     * Read by initViews from the notification's param_json_object and handed to BatchesFragment
     * when the SCREEN_BATCHES tab is built.
     */
    private var batchCode: String? = null
    /**
     * Screen to open at launch: it comes from PARAM_TAB_NAME, from the notification type in
     * initViews, or is set to SCREEN_HOME by handleBatchCountResult; selectTabByScreen matches it
     * against tab screens ignoring case.
     */
    private var tabName: String? = null
    /**
     * Message parcel from a NEW_MESSAGE notification, passed to ChatsListFragment when the chats
     * tab is created.
     */
    private var message: DbMessage? = null
    override lateinit var viewModel: ParentHomeViewModel
    /**
     * The tabs actually shown, at most five after observeViewModel trims the list; positions in it
     * double as menu item ids.
     */
    private var tabList: ArrayList<BottomTabs>? = null
    /**
     * Index of the last selected page; onPageSelected reads the old value to restore that tab's
     * plain icon before overwriting it, and the chat badge is skipped when chats is this index.
     */
    private var selectedTab = 0

    override val binding: HomeBinding
        get() = binding2

    override val bottomTabs: ArrayList<BottomTabs>?
        get() = tabList

    fun getHomeViewModel(): ParentHomeViewModel = viewModel

    /**
     * True only when the current page is the chat list; the fragment at that position is cast to
     * BaseFragment first.
     */
    override fun isRefreshNeeded(): Boolean {
        return (pagerAdapter.getItem(binding2.viewPagerHome.currentItem) as BaseFragment) is ChatsListFragment
    }

    /**
     * Loads url as a bitmap sized through override(48) and sets it as the icon of the item whose
     * id is itemId, which callers pass as the tab index. If findItem returns null when the load
     * ends, nothing changes.
     */
    private fun loadMenuIcon(url: String?, itemId: Int) {
        Glide.with(baseContext).applyDefaultRequestOptions(com.bumptech.glide.request.RequestOptions().override(48))
            .asBitmap()
            .load(url)
            .into(object : g_2<Bitmap>() {
                public override fun onResourceReady(resource: Bitmap, transition: b_2<in Bitmap>?) {
                    binding2.bottomView.menu.findItem(itemId)?.let {
                        it.icon = BitmapDrawable(resources, resource)
                    }
                }

                // Left empty, so a cleared load keeps whatever icon the item already shows.
                override fun onLoadCleared(placeholder: Drawable?) {}

                // The second request is built without the override call and uses the same itemId;
                // it has no failure handler, so a second failure leaves the current icon in place.
                override fun onLoadFailed(placeholder: Drawable?) {
                    super.onLoadFailed(placeholder)
                    // Retry the icon over plain HTTP when the HTTPS load fails
                    Glide.with(baseContext).asBitmap().load(url?.replace("https://", "http://"))
                        .into(object : g_2<Bitmap>() {
                            public override fun onResourceReady(resource: Bitmap, transition: b_2<in Bitmap>?) {
                                binding2.bottomView.menu.findItem(itemId)?.let {
                                    it.icon = BitmapDrawable(resources, resource)
                                }
                            }

                            override fun onLoadCleared(placeholder: Drawable?) {}
                        })
                }
            })
    }

    /**
     * The application-wide flag is cleared before the launch, so the category screen opens only
     * once until something sets the flag again.
     */
    private fun showCategoryOnce() {
        val app = application as ValmeraApplication

        if (app.showCategoryScreen) {
            app.showCategoryScreen = false
            startActivity(Intent(getActivityContext(), CategoryActivity::class.java))
        }
    }

    /**
     * Each stream is observed with this activity as lifecycle owner, so callbacks run only while
     * it is at least started and are removed when it is destroyed.
     */
    private fun observeViewModel() {
        getHomeViewModel().getBottomTabsLiveData().observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    val data = resource.data as BottomTabsResponse?
                    val tabData = data?.data
                    val tabs = tabData?.tabs
                    // A success with no data or no tab list leaves the screen untouched; loading
                    // is already hidden.
                    if (tabData == null || tabs == null) {
                        return@observe
                    }
                    // A bottom navigation bar holds at most five items, so a longer list is cut to
                    // its first five, e.g. seven tabs keep indexes 0 to 4; setupTabs then stores
                    // that trimmed list as tabList.
                    if (ViewUtils.isGreaterThan(tabs.size, 5)) {
                        val visibleTabs = ArrayList(tabs.subList(0, 5))
                        setupTabs(visibleTabs, tabData.subscription)
                    } else {
                        setupTabs(tabs, tabData.subscription)
                    }
                }
                ResourceStatus.ERROR -> hideLoading()
            }
        }
        // The result arrives as a String holding the batch count; toInt throws
        // NumberFormatException on text that is not a number.
        getHomeViewModel().getDeeplinkTabLiveData().observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    (resource.data as String?)?.let { handleBatchCountResult(it.toInt()) }
                }
                ResourceStatus.ERROR -> hideLoading()
            }
        }

        getHomeViewModel().getCategoryLiveData().observe(this) {
            observeCategoryFlag(it)
        }

        getHomeViewModel().getChatDeeplinkLiveData().observe(this) { observeChatDeeplink(it) }

        // Only SUCCESS opens the feedback screen; loading and error states are ignored.
        getHomeViewModel().getFeedbackLiveData().observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.SUCCESS -> {
                    showFeedbackOnce()
                }
                else -> {}
            }
        }
    }


    private fun observeCategoryFlag(isEntryToStore: Boolean?) {
        if (isEntryToStore == true) {
            showCategoryOnce()
        }
    }

    override fun onNameUpdated(name: String) {
        val fragment = pagerAdapter.getItem(binding2.viewPagerHome.currentItem) as BaseFragment
        if (fragment is UserProfileFragment) {
            fragment.updateName(name)
        }
    }

    /**
     * A message event in the chat context, both fields compared ignoring case, shows a green badge
     * on the chats tab unless chats is the current page. Before the first tab response bottomTabs
     * is null and nothing is shown.
     */
    override fun onGlobalSocketEvent(gse: GlobalSocketEvent) {
        super.onGlobalSocketEvent(gse)
        if (gse.context != null && gse.context.equals("chat", true) && (gse.type != null && gse.type.equals("message", true))) {
            val selectedTabIndex = bottomTabs?.let { findTabIndex("SCREEN_CHATS", it) }
            if (ViewUtils.isNotNull(selectedTabIndex)) {
                if (selectedTabIndex != null && selectedTabIndex != selectedTab) {
                    setBadgeVisible(selectedTabIndex, true)
                }
            }
        }
    }

    override fun onProfileImageUpdated(isNewImage: Boolean) {
        val fragment = pagerAdapter.getItem(binding2.viewPagerHome.currentItem) as BaseFragment
        if (fragment is UserProfileFragment) {
            fragment.updateProfileImage(isNewImage)
        }
    }

    /**
     * Fills pagerAdapter and the bottom menu in one pass over tabs, then adds the new badges,
     * attaches the adapter, tab layout and listeners, and sets up the starting page. fixedModel
     * only reaches the dynamic-card tabs.
     */
    private fun setupTabs(tabs: ArrayList<BottomTabs>?, fixedModel: FixedModel?) {
        if (tabs == null) {
            return
        }

        setTabs(tabs)

        val menu = binding2.bottomView.menu
        tabs.forEachIndexed { index, tabData ->

            var fragment = BatchDetailsPagerAdapter.findFragment(
                    supportFragmentManager,
                    binding2.viewPagerHome.id,
                    pagerAdapter.getTabPosition(tabData.name)
            )

            // A fragment that findFragment returns for this tab's position is added as is; only on
            // null is a new one built from tabData.screen.
            if (fragment != null) {
                pagerAdapter.addFragment(fragment, tabData.name)
            } else {
                // An unknown screen still gets an EmptyViewFragment, so each tab adds exactly one
                // page and pager positions keep matching tab indexes.
                fragment = when (tabData.screen) {
                    "SCREEN_PROFILE" -> UserProfileFragment.newInstance(getHomeViewModel().getCurrentUser().id, "")
                    "SCREEN_CHATS" -> ChatsListFragment.newInstanceForMessage(message)
                    "SCREEN_TIMETABLE" -> TimeTableFragment.newInstance()
                    "SCREEN_BATCHES" -> BatchesFragment.newInstance(batchCode, tabName)
                    "SCREEN_STORE_OLD" -> VideoStoreFragment.newInstance("")
                    "SCREEN_STORE" -> {
                        // The flag is true for a store tab in any slot but the first, e.g. index 2
                        // gives true and index 0 gives false.
                        DynamicStoreFragment.newInstance(tabData.query, index != 0)
                    }
                    "SCREEN_GROW" -> DynamicCardsFragment.newInstance(tabData.query, fixedModel, false, tabData.screen)
                    "SCREEN_HOME" -> DynamicCardsFragment.newInstance(tabData.query, fixedModel, false, tabData.screen)
                    "SCREEN_REPORTS_TUTOR" -> {
                        StudentDashboardFragment.newInstance()
                    }
                    else -> EmptyViewFragment()
                }

                pagerAdapter.addFragment(fragment, tabData.name)
            }

            // Items stop at five. The item id is the tab index, and the first item added gets its
            // selected icon because a bottom navigation bar starts with its first item selected.
            if (menu.size() < 5) {
                menu.add(Menu.NONE, index, Menu.NONE, tabData.name).apply {
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                }
                loadMenuIcon(if (menu.size() == 1) tabData.selectedImageUrl else tabData.imageUrl, index)

                // Highlighted tabs get a green badge right after their item is added, so
                // showTabBadge finds the item.
                if (ViewUtils.isTrue(tabData.isHighlighted)) {
                    showTabBadge(tabData)
                }
            }
        }

        // Each menu.add rebuilds the item views, so the "new" badges go on once every item is in.
        val menuView = binding2.bottomView.getChildAt(0) as BottomNavigationMenuView
        // Badges go only on tabs that have a menu item and are flagged new; the menu view's
        // children follow menu order, so index picks the right item view.
        tabs.forEachIndexed { index, tabData ->
            if (index < menu.size() && tabData.isNew == AppConstants.TriState.YES.value) {
                val itemViews = menuView.getChildAt(index) as BottomNavigationItemView
                val badgeView = LayoutInflater.from(this)
                        .inflate(R.layout.view_new_badge, menuView, false)
                itemViews.addView(badgeView)
            }
        }

        with(binding2.viewPagerHome) {
            adapter = pagerAdapter
            // The limit equals the page count, so the ViewPager keeps every page's fragment alive
            // once created instead of destroying distant ones.
            offscreenPageLimit = pagerAdapter.count
        }
        // The tab layout mirrors the pager's pages and titles.
        binding2.tabLayout.setupWithViewPager(binding2.viewPagerHome)
        // Called on every tab response; setupListeners removes the page listener before adding it,
        // so it stays registered once.
        setupListeners()

        // Pages with profile, store or card screens start with the action button hidden; other
        // screens leave it as it is.
        when (tabs[binding2.viewPagerHome.currentItem].screen) {
            "SCREEN_PROFILE" -> binding2.fabAction.hide()
            "SCREEN_STORE_OLD" -> binding2.fabAction.hide()
            "SCREEN_STORE" -> binding2.fabAction.hide()
            "SCREEN_GROW" -> binding2.fabAction.hide()
            "SCREEN_HOME" -> binding2.fabAction.hide()
        }
        // ViewPager does not call onPageSelected for the first page it shows, so that page's data
        // is loaded here; any exception is logged and swallowed.
        try {
            val fragment = pagerAdapter.getItem(binding2.viewPagerHome.currentItem)
            if (fragment is BaseFragment && fragment.isAdded) {
                fragment.loadData()
            }
        } catch (err: Exception) {
            ErrorLogger.logException(err)
        }
    }

    /**
     * binding2 is set before anything reads binding, and observers are attached after the view
     * model exists and launch extras are handled.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding2 = HomeBinding.inflate(layoutInflater)
        setContentView(binding2.root)
        setupViewModel()
        initHome()
        handleMaterialDeeplink()
        observeViewModel()
        // With IS_CHAT_WITH_TUTOR_FLOW set, the tutor chat flow starts once the observers are in
        // place.
        if (intent.getBooleanExtra("IS_CHAT_WITH_TUTOR_FLOW", false)) getHomeViewModel().startChatWithTutor()
    }

    /**
     * Every lifecycle hook sends a player action through the application event bus; the safe cast
     * means a context that is not ValmeraApplication sends nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        val context = getActivityContext()?.applicationContext
        if (null != context) {
            (context as? ValmeraApplication)?.getEventBus()?.send(AppEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null))
        }
    }

    /**
     * Pause is sent both here and on destroy, and resume is sent from onResume, so playback
     * follows the activity's visibility.
     */
    override fun onPause() {
        super.onPause()
        val context = getActivityContext()?.applicationContext
        if (null != context) {
            (context as? ValmeraApplication)?.getEventBus()?.send(AppEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null))
        }
    }

    override fun onResume() {
        super.onResume()
        val context = getActivityContext()?.applicationContext
        if (null != context) {
            (context as? ValmeraApplication)?.getEventBus()?.send(AppEvent(AppConstants.PlayerAction.PLAYER_ACTION_RESUME, null))
        }
    }

    override fun onStop() {
        super.onStop()
        val context = getActivityContext()?.applicationContext
        if (null != context) {
            (context as? ValmeraApplication)?.getEventBus()?.send(AppEvent(AppConstants.PlayerAction.PLAYER_ACTION_STOP, null))
        }
    }

    /**
     * Behaviour depends on the current page: batches shows a warning toast, chats calls
     * onEmptyHook, and other pages do nothing; exceptions are logged.
     */
    override fun onHomeTabAction() {
        try {
            val fragment = pagerAdapter.getItem(binding2.viewPagerHome.currentItem)
            when {
                fragment is BatchesFragment -> {
                    showToast(getString(R.string.label_warning_only_student_can_request_batch))
                }
                fragment is ChatsListFragment -> {
                    fragment.onEmptyHook()
                }
            }
        } catch (err: Exception) {
            ErrorLogger.logException(err)
        }
    }

    /**
     * Navigates only when the intent holds a non-empty batch code; a missing or empty tab name
     * becomes OVERVIEW, e.g. a batch code with no tab name gives paramTwo OVERVIEW.
     */
    private fun openBatchDetails() {
        val batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
        val batchTabName = intent.getStringExtra("PARAM_BATCH_TAB_NAME")
        val batchVideoId = intent.getStringExtra("PARAM_VIDEO_ID")

        val safeBatchCode = if (batchTabName.isNullOrEmpty()) "OVERVIEW" else batchTabName

        if (ViewUtils.isNotEmpty(batchCode)) {
            val deeplink = DeeplinkModel().apply {
                screen = "SCREEN_BATCH_DETAILS"
                paramOne = batchCode
                paramTwo = safeBatchCode
                paramThree = batchVideoId
            }
            DeeplinkNavigator.navigate(this, deeplink, null)
        }
    }

    /**
     * Home data is fetched from here, once the permission step calls this method.
     */
    override fun proceedAfterPermission() {
        getHomeViewModel().fetchHomeData()
    }

    /**
     * Like showCategoryOnce, the flag is cleared before the launch so the feedback screen opens
     * once until it is set again.
     */
    private fun showFeedbackOnce() {
        val app = application as ValmeraApplication
        if (app.showFeedbackScreen) {
            app.showFeedbackScreen = false
            startActivity(Intent(getActivityContext(), FeedbackActivity::class.java))
        }
    }

    /**
     * The selection is posted to the pager's message queue, so it runs after the current call
     * returns rather than in the middle of it.
     */
    private fun selectHomeTab() {
        binding2.viewPagerHome.post {
            selectTabByScreen()
        }
    }

    /**
     * Matches tabName against each tab's screen ignoring case; if SCREEN_STORE is requested but
     * absent, the last SCREEN_STORE_OLD tab is used instead, e.g. tabs [SCREEN_HOME,
     * SCREEN_STORE_OLD] with tabName SCREEN_STORE give index 1.
     */
    private fun selectTabByScreen() {
        val tabs = bottomTabs
        if (tabs.isNullOrEmpty()) {
            ErrorLogger.logException(Exception("Error: Can't navigate to specific tab as tabs are empty"))
            return
        }

        var index = tabs.indexOfFirst { it.screen != null && it.screen.equals(tabName, true) }

        if (index == -1 && tabName.equals("SCREEN_STORE", true)) {
            for (i in tabs.indices) {
                if (tabs[i].screen != null && tabs[i].screen.equals("SCREEN_STORE_OLD", true)) {
                    index = i
                }
            }
        }

        // Setting selectedItemId runs the item-selected listener, which moves the pager; an index
        // with no menu item, such as a sixth tab, is ignored.
        if (index != -1 && index < binding2.bottomView.menu.size()) {
            binding2.bottomView.selectedItemId = index
        }
    }

    /**
     * The item id is used as the tab index to find the pager position by tab name, then the tab's
     * selected icon is loaded; that tab is looked up by title, so with duplicate names the first
     * match wins. Returning true lets the bar mark the item selected.
     */
    private fun onNavItemSelected(menuItem: MenuItem): Boolean {
        binding2.viewPagerHome.setCurrentItem(pagerAdapter.getTabPosition(bottomTabs?.get(menuItem.itemId)?.name), true)
        val tab = bottomTabs?.find { it.name == menuItem.title }
        tab?.let {
            it.selectedImageUrl?.let {
                loadMenuIcon(it, menuItem.itemId)
            }
        }

        // Only the SCREEN_STORE screen is tracked as a store click, not SCREEN_STORE_OLD.
        if (bottomTabs?.get(menuItem.itemId)?.screen == "SCREEN_STORE")
            Analytics.trackEvent("store_icon_click", HashMap<String, Any>(), this)

        return true
    }

    /**
     * Zero batches opens batch details from the launch intent; any other count selects the home
     * tab, e.g. 3 sets tabName to SCREEN_HOME and posts the selection.
     */
    private fun handleBatchCountResult(batchCount: Int) {
        if (batchCount == 0) {
            openBatchDetails()
        } else {
            tabName = "SCREEN_HOME"
            selectHomeTab()
        }
    }

    /**
     * Runs on every page change: the chat list clears its search and the timetable resets its
     * state; batches gets no action.
     */
    override fun refreshFragments() {
        for (i in 0 until pagerAdapter.count) {
            when (val fragment = pagerAdapter.getItem(i)) {
                is BatchesFragment -> {
                }
                is ChatsListFragment -> {
                    fragment.clearSearchIfEmpty()
                }
                is TimeTableFragment -> {
                    fragment.resetState()
                }
            }
        }
    }

    /**
     * The tab's index in bottomTabs is used as its menu position, which holds because setupTabs
     * stores the list before adding items in the same order.
     */
    private fun showTabBadge(tabData: BottomTabs) {
        bottomTabs?.indexOf(tabData)?.let { it ->
            val menu = binding2.bottomView.menu
            // getOrCreateBadge returns the same badge on the second call, so both settings apply
            // to one badge.
            binding2.bottomView.getOrCreateBadge(menu.getItem(it).itemId).setVisible(true)
            binding2.bottomView.getOrCreateBadge(menu.getItem(it).itemId).setBackgroundColor(Color.GREEN)
        }
    }

    /**
     * An explicit PARAM_TAB_NAME wins and ends parsing. Otherwise the notification type picks a
     * tab or screen name and, for batch notifications, reads batchCode from param_json_object. Any
     * exception is logged and ignored, keeping whatever fields were already set.
     */
    override fun initViews() {
        try {
            intent?.let {
                tabName = it.getStringExtra("PARAM_TAB_NAME")
                if (ViewUtils.isNotEmpty(tabName)) return
                val type = it.getStringExtra("type")
                when (type) {
                    AppConstants.NotificationType.BATCH_ANNOUNCEMENT.value -> {
                        it.getStringExtra("param_json_object")?.let { json ->
                            batchCode = JSONObject(json).optString("batchCode")
                        }
                        tabName = "AnnouncementHistoryFragment"
                    }
                    AppConstants.NotificationType.BATCH_TEST.value, AppConstants.NotificationType.TEST_MARKS.value -> {
                        it.getStringExtra("param_json_object")?.let { json ->
                            batchCode = JSONObject(json).optString("batchCode")
                        }
                        tabName = "BatchDetailsTestsFragment"
                    }
                    // Opens payments directly and leaves tabName as it was read from the intent.
                    AppConstants.NotificationType.OFFLINE_PAY.value -> {
                        openPayments()
                    }
                    AppConstants.NotificationType.BATCH_ATTENDANCE.value, AppConstants.NotificationType.CLASS_FEEDBACK.value -> {
                        it.getStringExtra("param_json_object")?.let { json ->
                            batchCode = JSONObject(json).optString("batchCode")
                        }
                        tabName = StudentAttendanceFragment.TAG
                    }
                    AppConstants.NotificationType.NEW_MESSAGE.value -> {
                        message = it.getParcelableExtra("param_message")
                        tabName = AppConstants.BottomNavTab.CHATS.value
                    }
                    AppConstants.NotificationType.RESOURCE_ADDED.value -> {
                        it.getStringExtra("param_json_object")?.let { json ->
                            batchCode = JSONObject(json).optString("batchCode")
                        }
                        tabName = "ResourcesFragment"
                    }
                    AppConstants.NotificationType.BATCH_TIMING.value -> {
                        it.getStringExtra("param_json_object")?.let { json ->
                            batchCode = JSONObject(json).optString("batchCode")
                        }
                        // The batch code is kept but tabName is cleared, so setupListeners selects
                        // no tab.
                        tabName = null
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e(ParentHomeActivity::class.java.simpleName, "Handle notification ERROR : ")
            e.printStackTrace()
        }
    }

    override fun onProfileUpdated() {
        updateHeaderUser()
    }

    /**
     * A SCREEN_MATERIAL activity name opens the free resources screen with the tab name and video
     * id extras; any other value does nothing.
     */
    private fun handleMaterialDeeplink() {
        val activityName = intent.getStringExtra("PARAM_ACTIVITY_NAME")
        if (activityName != null && activityName.equals("SCREEN_MATERIAL", true)) {
            activityName.apply {
                FreeResourcesActivity.start(
                        this@ParentHomeActivity,
                        intent.getStringExtra("PARAM_TAB_NAME"),
                        intent.getStringExtra("PARAM_VIDEO_ID"))
            }
        }
    }

    /**
     * The view model is scoped to this activity, so it survives configuration changes; dependency
     * injection runs right after.
     */
    private fun setupViewModel() {
        viewModel = ViewModelProvider(this, viewModelFactory)[ParentHomeViewModel::class.java]
        getActivityComponent().inject(this)
    }

    /**
     * setupTabs runs again on each tab response, so the listener is removed before it is added to
     * keep a single registration.
     */
    private fun setupListeners() {
        binding2.viewPagerHome.removeOnPageChangeListener(pageChangeListener)
        binding2.viewPagerHome.addOnPageChangeListener(pageChangeListener)
        // Only when a launch tab name exists does the tab get selected and a non-empty
        // PARAM_BATCH_CODE get sent to checkBatchCode.
        tabName?.let {
            selectHomeTab()
            if (intent.hasExtra("PARAM_BATCH_CODE")) {
                intent.getStringExtra("PARAM_BATCH_CODE").apply {
                    if (ViewUtils.isNotEmpty(this))
                        viewModel.checkBatchCode(this!!)
                }
            }
        }

        binding2.bottomView.setOnNavigationItemSelectedListener {
            onNavItemSelected(it)
        }

        with(binding2.bottomView)
        {
            // ViewPager fires no onPageSelected for the page it starts on, so the listener is
            // called by hand for a non-zero page; then the bar's selection is set to the pager's
            // page.
            if (binding2.viewPagerHome.currentItem > 0)
                pageChangeListener.onPageSelected(binding2.viewPagerHome.currentItem)
            if (bottomTabs?.get(binding2.viewPagerHome.currentItem) != null)
                setSelectedItemId(binding2.viewPagerHome.currentItem)
        }
    }

    /**
     * position is a menu position; the badge is created if missing, then shown or hidden and
     * coloured green.
     */
    private fun setBadgeVisible(position: Int, isActive: Boolean) {
        val menu = binding2.bottomView.menu
        val itemId = menu.getItem(position).itemId
        binding2.bottomView.getOrCreateBadge(itemId).setVisible(isActive)
        binding2.bottomView.getOrCreateBadge(itemId).setBackgroundColor(Color.GREEN)
    }

    fun setTabs(tabs: ArrayList<BottomTabs>?) {
        tabList = tabs
    }

    private val pageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(i: Int, v: Float, i1: Int) {

        }

        // Restores the old tab's icon, records the new index, resets page state and pauses
        // playback unless the new page is a card page. It then clears the new page's badge,
        // handles chat or hides the action button, and loads data that is not yet loaded.
        @SuppressLint("RestrictedApi")
        override fun onPageSelected(i: Int) {
            bottomTabs?.let {
                // Runs before selectedTab changes, so the plain icon goes back on the page being
                // left, e.g. moving from 0 to 2 reloads tab 0's imageUrl.
                loadMenuIcon(it[selectedTab].imageUrl, selectedTab)
            }

            selectedTab = i

            refreshFragments()
            clearSearch()
            val fragment: BaseFragment = pagerAdapter.getItem(i) as BaseFragment
            with(fragment) {
                if (this !is DynamicCardsFragment) {
                    val context = getActivityContext()?.applicationContext
                    if (null != context) {
                        (context as? ValmeraApplication)?.getEventBus()?.send(AppEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null))
                    }
                }

            }

            // selectedTab now holds i, so this hides the badge of the page just opened.
            setBadgeVisible(selectedTab, false)
            // Opening chats registers its home-tab listener, logs a chat click with screen_name
            // home and sends the chat-list-open event.
            if (fragment is ChatsListFragment) {
                fragment.registerHomeTabListener()
                val eventMap = HashMap<String, Any>()
                eventMap["screen_name"] = "home"
                Analytics.trackEvent("chat_icon_click", eventMap, this@ParentHomeActivity)
                sendChatListOpenEvent()
            } else {
                val fragment1 = fragment
                when (fragment1) {
                    is StudentDashboardFragment -> {
                        binding2.fabAction.hide()
                    }
                    is DynamicCardsFragment -> {
                        binding2.fabAction.hide()
                    }
                    is DynamicStoreFragment -> {
                        binding2.fabAction.hide()
                    }
                    is UserProfileFragment -> {
                        binding2.fabAction.hide()
                    }
                    is VideoStoreFragment -> {
                        binding2.fabAction.hide()
                    }
                }
            }
            // Data loads only once per fragment, and only when it is attached to the activity.
            if (!fragment.isDataLoaded() && fragment.isAdded) {
                fragment.loadData()
            }
        }

        override fun onPageScrollStateChanged(i: Int) {

        }
    }
}
