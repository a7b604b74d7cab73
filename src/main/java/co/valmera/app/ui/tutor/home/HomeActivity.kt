/*
 * Hosts the tutor home screen. A list of bottom tabs becomes a ViewPager of fragments and a bottom
 * navigation menu whose icons load from URLs. The tabs come either from JSON in the launch intent
 * or from the view model through observeViewModel; applyTabsResponse trims them and hands them to
 * setupTabs, which builds pages and menu items and then calls setupViewPagerAndNav. The activity
 * state, chiefly bottomTabs, selectedTabIndex, tabName, batchCode, chatMessage and callHelp, is
 * set from intent extras and responses and read by the page listener, navigation and floating
 * action button logic. onCreate must run initViewModel before observeViewModel, because
 * tutorHomeViewModel is lateinit.
 */
package co.valmera.app.ui.tutor.home

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import co.valmera.app.utils.analytics.Analytics

import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.base.ToolbarItem
import co.valmera.app.data.model.chat.DbMessage
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent
import co.valmera.app.data.model.common.InAppRoadblockResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.tabs.BottomTabs
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.data.model.tabs.CallHelpModel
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
import co.valmera.app.ui.common.freeresources.FreeResourcesActivity
import co.valmera.app.ui.common.userprofile.UserProfileFragment
import co.valmera.app.ui.common.userprofile.batchprogress.BatchProgressFragment
import co.valmera.app.ui.common.userprofile.infofragment.InfoFragment
import co.valmera.app.ui.common.utils.dialogs.FullScreenDialog
import co.valmera.app.ui.common.videostore.VideoStoreFragment
import co.valmera.app.ui.tutor.batchdetails.students.StudentsFragment
import co.valmera.app.ui.tutor.home.batcheslist.BatchesFragment
import co.valmera.app.ui.tutor.home.chatslist.ChatsListFragment
import co.valmera.app.ui.tutor.home.dashboard.DashboardFragment
import co.valmera.app.ui.tutor.home.timetable.list.TimeTableFragment
import co.valmera.app.ui.tutor.upgradepro.UpgradeProTutorFragment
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
import co.valmera.app.databinding.ToolbarImageBinding

import co.valmera.app.events.Event

import co.valmera.app.events.PlayerActionEvent

import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.DeeplinkNavigator
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.Logger

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale

import javax.inject.Inject

import org.json.JSONObject

import co.valmera.app.ui.adapters.BatchDetailsPagerAdapter as HomePagerAdapter

import rebus.permissionutils.PermissionEnum

import co.valmera.app.ui.base.Resource

import co.valmera.app.ui.common.appSharability.AppSharingListener

import co.valmera.app.ui.common.appSharability.AppSharingDialog as AppSharingDialogFragment

import co.valmera.app.utils.TooltipHelper

import co.valmera.app.ui.parent.home.ParentHomeViewModel

import co.valmera.app.utils.ViewUtils

/**
 * Implements the listener interfaces of its hosted fragments, so those fragments can call back
 * into the activity, for example onProfileUpdated, onReviewerModeChanged and onNameUpdated.
 */
class HomeActivity : BaseHomeActivity(), BatchesFragment.Listener, TimeTableFragment.OnFragmentInteractionListener,
    ChatsListFragment.FragmentListener, InfoFragment.Listener, BatchProgressFragment.Listener, UserProfileFragment.Listener, AppSharingListener {

    /**
     * Assigned in onCreate before anything else reads it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var binding: HomeBinding
    /**
     * Created in initViewModel. The overridden viewModel property returns this same instance.
     */
    lateinit var tutorHomeViewModel: ParentHomeViewModel

    /**
     * Filled by activityComponent.inject in initViewModel and used only by showCoachMark.
     */
    @Inject
    lateinit var tooltipHelper: TooltipHelper

    /**
     * Set from the "batchCode" field of a batch-request notification in initViews and passed into
     * BatchesFragment.newInstance when setupTabs creates the batches page.
     */
    private var batchCode: String? = null

    /**
     * Screen name of the tab to open. navigateToSelectedTab compares it, ignoring case, with each
     * tab's screen. setupViewPagerAndNav navigates only when it is non-null, and handleDeeplinkTab
     * overwrites it with SCREEN_HOME.
     */
    private var tabName: String? = null

    /**
     * Message carried by a NEW_MESSAGE notification, handed to
     * ChatsListFragment.newInstanceForMessage when the chats page is created.
     */
    private var chatMessage: DbMessage? = null

    /**
     * Index into bottomTabs of the page shown last. Menu item ids equal these indexes, so it also
     * serves as a menu item id.
     */
    private var selectedTabIndex: Int = 0

    /**
     * Kept from the latest tabs response that carries one. A response without it leaves the
     * earlier value in place. It gates the call icon on the action button and onHomeTabAction's
     * call-help action.
     */
    private var callHelp: CallHelpModel? = null

    /**
     * List behind the pager and the menu. Item i of this list becomes menu item id i.
     * applyTabsResponse cuts it to five entries.
     */
    override var bottomTabs: ArrayList<BottomTabs>? = null


    /**
     * Only onPageSelected does work; scroll callbacks are empty.
     */
    private val pageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        override fun onPageScrollStateChanged(state: Int) {}

        @SuppressLint("RestrictedApi")
        override fun onPageSelected(i: Int) {
            // Runs before selectedTabIndex changes. The tab being left gets its unselected icon
            // back and the new tab's click is tracked. Example: moving from page 0 to 2 reloads
            // tabs[0].imageUrl and tracks tabs[2].name with position 2.
            bottomTabs?.let {
                loadMenuIcon(it[selectedTabIndex].imageUrl, selectedTabIndex)
                trackTabClick(it[i].name, i)
            }
            selectedTabIndex = i
            // refreshFragments refreshes every batches, chats and timetable page, not only the new
            // one.
            refreshFragments()

            //clearing earlier search if performed
            clearSearch()

            // Every page must be a BaseFragment, or this cast throws ClassCastException.
            val currentFragment = pagerAdapter.getItem(i) as BaseFragment
            tutorHomeViewModel.isAddBatchHidden()
            // Any page except the dynamic cards pages pauses the stream player, so playback does
            // not continue off-screen.
            if (currentFragment !is DynamicCardsFragment) {
                pauseStreamPlayer()
            }

            // Selecting a tab clears its badge, such as the chat badge set by onGlobalSocketEvent.
            setBadgeVisible(selectedTabIndex, false)
            binding.llAllBatches.visibility = if (currentFragment is BatchesFragment) View.VISIBLE else View.GONE

            when (currentFragment) {
                is BatchesFragment -> {
                    // The add button is hidden on the batches page when access is limited and the
                    // restriction flag is true, or when adding batches is hidden. Otherwise it
                    // shows the plus icon.
                    if ((tutorHomeViewModel.hasLimitedAccess() && ViewUtils.isTrue(tutorHomeViewModel.getDataManager().getRestrictionFlag())) || tutorHomeViewModel.isAddBatchHidden()) binding.fabAction.hide()
                    else {
                        binding.fabAction.setImageDrawable(resources.getDrawable(R.drawable.ic_add_plus))
                        binding.fabAction.show()
                    }

                }
                is ChatsListFragment -> {
                    currentFragment.onTabSelected()
                    binding.fabAction.hide()
                    // tutor_id is added only when the tutor is in an organization.
                    val eventProperties = HashMap<String, Any>().apply {
                        put("screen_name", "home")
                        if (tutorHomeViewModel.isInOrganization()) {
                            put("tutor_id", tutorHomeViewModel.getDataManager().getLoggedInUserId())
                        }
                    }

                    Analytics.trackEvent("chat_icon_click", eventProperties, this@HomeActivity)

                    sendChatListOpenEvent()
                }
                is DashboardFragment -> {
                    currentFragment.onTabSelected()
                    binding.fabAction.hide()
                }
                is DynamicCardsFragment -> {
                    // The call icon shows only when all four hold: grow is enabled, the selected
                    // tab's screen is SCREEN_GROW, the organization is international, and callHelp
                    // is present. SCREEN_HOME pages are also DynamicCardsFragment, and there the
                    // button is always hidden.
                    if (tutorHomeViewModel.isGrowEnabled()) {
                        if (bottomTabs?.get(selectedTabIndex)?.screen == "SCREEN_GROW") {
                            if (ViewUtils.isTrue(getViewModel().getCurrentOrganizationDetails()?.isInternational) && callHelp != null) {
                                binding.fabAction.show()
                                binding.fabAction.setImageDrawable(
                                    resources.getDrawable(
                                        R.drawable.ic_call
                                    )
                                )
                            } else {
                                binding.fabAction.hide()
                            }
                        } else {
                            binding.fabAction.hide()
                        }
                    } else {
                        binding.fabAction.hide()
                    }
                }
                is DynamicStoreFragment -> {
                    binding.fabAction.hide()
                    Analytics.trackEvent("store_icon_click", HashMap<String, Any>(), this@HomeActivity)
                }
                is VideoStoreFragment -> {
                    binding.fabAction.hide()
                }
                is UserProfileFragment -> {
                    binding.fabAction.hide()
                }
                is TimeTableFragment -> {
                    binding.fabAction.setImageDrawable(resources.getDrawable(R.drawable.ic_add_plus))
                    binding.fabAction.show()
                }
            }

            // Lazy load: a page fetches its data the first time it is selected, and only while it
            // is attached.
            if (!currentFragment.isDataLoaded() && currentFragment.isAdded) {
                currentFragment.loadData()
            }
        }
    }

    override val viewModel: ParentHomeViewModel get() = tutorHomeViewModel

    fun getViewBinding(): HomeBinding = binding

    override fun onProfileUpdated() {
        updateHeaderUser()
    }

    @SuppressLint("RtlHardcoded")
    override fun initViews() {
        try {
            if (intent != null) {
                tabName = intent.getStringExtra("PARAM_TAB_NAME")
                if(!TextUtils.isEmpty(tabName)) return
                intent.getStringExtra("type")?.let {
                    when (it) {
                        AppConstants.AdminNotificationType.BATCH_REQUEST.value -> {
                            intent.getStringExtra("param_json_object")?.let { paramObject ->
                                batchCode = JSONObject(paramObject).optString("batchCode")
                            }
                            tabName = StudentsFragment.TAB_KEY
                        }
                        AppConstants.AdminNotificationType.SMS_REMINDER.value -> {
                            openSmsRecharge()
                        }
                        AppConstants.AdminNotificationType.FEES_PAID_ONLINE.value -> {
                            openPayments()
                        }
                        AppConstants.AdminNotificationType.PREMIUM_EXPIRY_REMIND.value -> {
                            binding.drawerLayout.openDrawer(Gravity.LEFT)
                        }
                        AppConstants.NotificationType.NEW_MESSAGE.value -> {
                            chatMessage =
                                intent.getParcelableExtra("param_message")
                            tabName = AppConstants.BottomNavTab.CHATS.value
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.d(HomeActivity::class.java.simpleName, "Handle notification ERROR : ")
            ErrorLogger.logException(e)
        }
    }

    /**
     * Observes each LiveData with the activity as lifecycle owner, so callbacks stop when the
     * activity is destroyed. tutorHomeViewModel must already be set by initViewModel.
     */
    fun observeViewModel() {

        tutorHomeViewModel.getBottomTabsLiveData().observe(this) {
            onTabsStateChanged(it)
        }

        tutorHomeViewModel.getToolbarItemsLiveData().observe(this) {
            onToolbarItemsLoaded(it)
        }

        tutorHomeViewModel.getCategoryLiveData().observe(this) {
            onCategoryFlagChanged(it)
        }

        tutorHomeViewModel.getAppSharingLiveData().observe(this) {
            onAppSharingLoaded(it)
        }
        tutorHomeViewModel.getDeeplinkTabLiveData().observe(this) {
            onDeeplinkTabState(it)
        }
        tutorHomeViewModel.getFeedbackLiveData().observe(this) {
            onFeedbackState(it)
        }

        tutorHomeViewModel.getRoadblockLiveData().observe(this) {
            onRoadblockState(it)
        }

    }

    /**
     * The loader is hidden on error, and on success inside applyTabsResponse.
     */
    private fun onTabsStateChanged(it: Resource<*>) {
        when (it.status) {
            ResourceStatus.LOADING -> showLoading()

            ResourceStatus.SUCCESS -> applyTabsResponse(it.data as BottomTabsResponse?)

            ResourceStatus.ERROR -> hideLoading()

            else -> {}
        }
    }

    private fun onCategoryFlagChanged(it: Boolean?) {
        // Only an explicit true acts; false and null are ignored.
        if (it == true) {
            showCategoryIfNeeded()
        }
    }

    private fun onToolbarItemsLoaded(it: Event<ArrayList<ToolbarItem>>) {
        // Items are added only when shouldHandle returns true.
        if (it.shouldHandle()) {
            addToolbarItems(it.peekContent())
        }
    }

    /**
     * On success the data must be a decimal integer string, because toInt throws otherwise.
     * Example: "0" opens the batch deeplink, and "3" switches to the home tab.
     */
    private fun onDeeplinkTabState(it: Resource<String>) {
        when(it.status) {
            ResourceStatus.LOADING -> showLoading()

            ResourceStatus.SUCCESS -> {
                hideLoading()
                it.data?.let { tabPos ->
                    handleDeeplinkTab(tabPos.toInt())
                }
            }

            ResourceStatus.ERROR -> hideLoading()

            else -> {}
        }
    }

    private fun onFeedbackState(it: Resource<*>) {
        when(it.status) {
            // Only the status matters here; the response data is not read.
            ResourceStatus.SUCCESS -> showFeedbackIfNeeded()

            else -> {}
        }
    }

    private fun onAppSharingLoaded(event: Event<AppSharingData>) {
        if (event.shouldHandle()) {
            showAppSharing(event.peekContent())
        }
    }

    /**
     * For a successful response, the loop picks the first roadblock whose category id is not among
     * the stored shown roadblocks. It loads that roadblock's creative as a bitmap and shows it
     * full screen once loaded. The loop breaks right after starting that one load, so at most one
     * roadblock per response is attempted. If the image fails, nothing is shown and no other
     * roadblock is tried.
     */
    private fun onRoadblockState(resource: Resource<InAppRoadblockResponseModel>) {
        when(resource.status) {
            ResourceStatus.SUCCESS -> {
                resource.data?.data?.let { roadblocks ->
                    for (roadblock in roadblocks) {
                        // skip categories that have already been shown
                        if (getViewModel().getDataManager().getShownRoadblocks().isNotEmpty()
                            && getViewModel().getDataManager().getShownRoadblocks().containsKey(roadblock.roadblockCategoryId)) {
                            continue
                        }
                        Glide.with(this).asBitmap().load(roadblock.creative).listener(object : RequestListener<Bitmap> {
                            override fun onResourceReady(
                                resource: Bitmap,
                                model: Any,
                                target: Target<Bitmap>?,
                                dataSource: DataSource,
                                isFirstResource: Boolean
                            ): Boolean {
                                FullScreenDialog.newInstance(roadblock, resource, getViewModel().getDataManager())
                                    .show(supportFragmentManager, "FullScreenDialog")
                                // Returning true marks the result as handled by this listener, so
                                // Glide does not pass it on to the submitted target.
                                return true
                            }

                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Bitmap>,
                                isFirstResource: Boolean
                            ): Boolean {
                                return true
                            }
                        }).submit()
                        // Stops after the first roadblock not yet shown, whether or not its image
                        // later loads.
                        break
                    }
                }
            }

            else -> {}
        }
    }


    fun initViewModel() {
        tutorHomeViewModel = ViewModelProvider(this, viewModelFactory).get(ParentHomeViewModel::class.java)
        activityComponent.inject(this)
    }

    fun setupViewPagerAndNav() {
        // setupTabs calls this on every tabs response, so the listener is taken off before it is added.
        binding.viewPagerHome.removeOnPageChangeListener(pageChangeListener)
        binding.viewPagerHome.addOnPageChangeListener(pageChangeListener)
        // Navigation to a requested tab is posted by navigateToSelectedTab, so it runs after this
        // method returns. A non-empty PARAM_BATCH_CODE extra is also sent to the view model to
        // check.
        if (tabName != null) {
            navigateToSelectedTab()
            if (intent.hasExtra(PARAM_BATCH_CODE)) {
                val batchCode = intent.getStringExtra(PARAM_BATCH_CODE)
                if (ViewUtils.isNotEmpty(batchCode))
                    tutorHomeViewModel.checkBatchCode(batchCode)
            }
        }

        // Menu item ids are bottomTabs indexes. The tab at that index gives a name, and positionOf
        // turns the name into a pager position. The selected icon is then loaded for the tab whose
        // name equals the item title. Returning true keeps the item shown as selected.
        binding.bottomView.setOnNavigationItemSelectedListener { menuItem ->
            binding.viewPagerHome.setCurrentItem(pagerAdapter.positionOf(bottomTabs?.get(menuItem.itemId)?.name), true)
            bottomTabs?.firstOrNull { it.name == menuItem.title }?.selectedImageUrl?.let {
                loadMenuIcon(it, menuItem.itemId)
            }
            true
        }
        // Adding the listener does not fire it for the page already showing. When the pager
        // already sits past page 0, onPageSelected is therefore called directly to set the action
        // button, badges and data for that page.
        if (binding.viewPagerHome.currentItem > 0)
            pageChangeListener.onPageSelected(binding.viewPagerHome.currentItem)

        // Selecting the item by id runs the listener above, which moves the pager to the tab at
        // selectedTabIndex.
        binding.bottomView.setSelectedItemId(selectedTabIndex)
    }

    companion object {
        const val PARAM_BATCH_CODE = "PARAM_BATCH_CODE"
        const val PARAM_BATCH_TAB_NAME = "PARAM_BATCH_TAB_NAME"
        const val PARAM_VIDEO_ID = "PARAM_VIDEO_ID"
        /**
         * In setupTabs, the store page created at this index gets false as its last argument and
         * every other store page gets true.
         */
        const val FIRST_TAB_INDEX = 0
    }

    override fun getOrganizationDetails(): OrganizationDetails?{
        return tutorHomeViewModel.getOrganizationDetails()
    }

    /**
     * Builds pages and menu items from tabs. A null list returns with nothing changed. bottomTabs
     * is assigned before the loop so that showTabBadge can look tabs up by index. A fragment
     * already held by the fragment manager for a tab's position is reused; otherwise one is made
     * from the tab's screen, and an unknown screen gets an EmptyViewFragment.
     */
    fun setupTabs(tabs: ArrayList<BottomTabs>?, subscription: FixedModel?) {
        if (tabs == null) {
            return
        }
        bottomTabs = tabs
        val menu: Menu = binding.bottomView.menu
        for ((ind, tab) in tabs.withIndex()) {
            // The lookup uses the pager container id and the position pagerAdapter gives for the
            // tab name.
            var baseFragment: Fragment? = HomePagerAdapter.findFragment(supportFragmentManager, binding.viewPagerHome.id, pagerAdapter.positionOf(tab.name))
            if (baseFragment == null) {
                // Starts empty, so store pages get an empty tab id unless the intent carries
                // PARAM_TAB_ID.
                var tabId: String? = ""
                baseFragment = when (tab.screen) {
                    "SCREEN_BATCHES" -> BatchesFragment.newInstance(batchCode, tabName)
                    "SCREEN_PROFILE" -> UserProfileFragment.newInstance(tutorHomeViewModel.getCurrentUser().id, "")
                    "SCREEN_TIMETABLE" -> TimeTableFragment.newInstance()
                    "SCREEN_REPORTS" -> DashboardFragment.newInstance()
                    "SCREEN_STORE_OLD" -> {
                        if (intent.hasExtra("PARAM_TAB_ID")) {
                            tabId = intent.getStringExtra("PARAM_TAB_ID")
                        }
                        tabId?.let { VideoStoreFragment.newInstance(it) }
                    }
                    "SCREEN_CHATS" -> ChatsListFragment.newInstanceForMessage(chatMessage)
                    "SCREEN_STORE" -> {
                        if (intent.hasExtra("PARAM_TAB_ID")) {
                            tabId = intent.getStringExtra("PARAM_TAB_ID")
                        }
                        DynamicStoreFragment.newInstance(tab.query, tabId, ind != FIRST_TAB_INDEX)
                    }
                    "SCREEN_GROW" -> DynamicCardsFragment.newInstance(tab.query, null, false, tab.screen)
                    "SCREEN_HOME" -> DynamicCardsFragment.newInstance(tab.query, subscription, false, tab.screen)
                    else -> EmptyViewFragment()
                }
            }
            pagerAdapter.addFragment(baseFragment, tab.name)

            // At most five menu items are added, each with id equal to its list index. The first
            // item added gets its selected icon and the rest get unselected ones. Example: for
            // tabs A, B and C, A loads selectedImageUrl because the menu size is 1 right after
            // adding it, while B and C load imageUrl.
            if (menu.size() < 5) {
                menu.add(0, ind, 0, tab.name).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                loadMenuIcon(
                    if (menu.size() == 1) tab.selectedImageUrl else tab.imageUrl,
                    ind
                )

                // Highlighted tabs start with a visible badge.
                if(ViewUtils.isTrue(tab.isHighlighted)){
                    showTabBadge(tab)
                }
            }
        }

        //add the "new" badge view to tabs having isNew flag
        for((index, tab) in tabs.withIndex()) {
            // For each tab flagged isNew YES, the "new" badge is inflated into the matching item
            // view. The item view is child index of the menu view, which is the navigation view's
            // first child. The layout is inflated without attaching and then added.
            if(tab.isNew == AppConstants.TriState.YES.value) {
                val parentItemView: BottomNavigationMenuView = binding.bottomView.getChildAt(0) as BottomNavigationMenuView
                val itemView: BottomNavigationItemView = parentItemView.getChildAt(index) as BottomNavigationItemView
                itemView.addView(
                    LayoutInflater.from(this).inflate(
                        R.layout.view_new_badge,
                        itemView, false
                    )
                )
            }
        }
        // The adapter is set only after every page has been added. The offscreen limit equals the
        // page count, so all pages stay alive while the user swipes between them.
        binding.viewPagerHome.adapter = pagerAdapter
        binding.viewPagerHome.offscreenPageLimit = pagerAdapter.count
        binding.tabLayout.setupWithViewPager(binding.viewPagerHome)
        setupViewPagerAndNav()

        // Sets the initial action button for the page now showing. Batches and timetable pages
        // show it. A grow page gets the call icon under the same international and callHelp
        // condition as the page listener. Other screens leave the button as it was.
        tabs[binding.viewPagerHome.currentItem].screen?.let {
            when(it){
                "SCREEN_BATCHES",
                "SCREEN_TIMETABLE" -> {
                    binding.fabAction.show() }
                "SCREEN_GROW" -> {
                   if (!(ViewUtils.isTrue(getViewModel().getCurrentOrganizationDetails()?.isInternational) && callHelp != null)) {
                        binding.fabAction.hide()
                    } else {
                        binding.fabAction.setImageDrawable(resources.getDrawable(R.drawable.ic_call))
                        binding.fabAction.show()
                    }
                }
            }
        }

        try {
            // Loads the current page at once, because the page listener does not fire for it.
            // Failures are logged.
            val baseFragment = pagerAdapter.getItem(binding.viewPagerHome.currentItem) as? BaseFragment
            if (baseFragment != null && baseFragment.isAdded) {
                baseFragment.loadData()
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }

    }

    private fun loadMenuIcon(iconUrl: String?, index: Int) {
        Glide.with(baseContext).applyDefaultRequestOptions(RequestOptions().override(48))
            .asBitmap()
            .load(iconUrl) // setting image link
            .into(object : SimpleTarget<Bitmap>() {
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    Glide.with(baseContext).asBitmap()
                        .load(iconUrl?.replace("https://","http://"))
                        .into(object : SimpleTarget<Bitmap>() {
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                binding.bottomView.menu.findItem(index)?.icon = BitmapDrawable(resources, resource)
                            }
                        })
                }


                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    binding.bottomView.menu.findItem(index)?.icon = BitmapDrawable(resources, resource)
                }
            })
    }

    override fun getPermissionEnums(vararg permissions: String): Array<PermissionEnum> {
        return tutorHomeViewModel.getPermissions(*permissions)
    }

    /**
     * Returns true only when the page showing is the chats list.
     */
    override fun isRefreshNeeded(): Boolean {
        val currentFragment = pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment
        return currentFragment is ChatsListFragment
    }

    /**
     * When the launch intent carries a tabs response as JSON, it is parsed with Gson and applied
     * directly, and the reviewer flag is stored as -1 when the response has none. The
     * application-wide tabsResponseCount is then reset to 0. Otherwise the tabs are fetched, and
     * the result arrives through onTabsStateChanged.
     */
    override fun proceedAfterPermission() {
        if (intent.hasExtra("PARAM_IS_HOME_TABS_RESPONSE")) {
            val gson = Gson()
            val response = gson.fromJson(
                intent.getStringExtra("PARAM_IS_HOME_TABS_RESPONSE"),
                BottomTabsResponse::class.java
            )
            tutorHomeViewModel.getDataManager().setIsReviewer(response.data?.isReviewer ?: -1)
            applyTabsResponse(response)

            if (ValmeraApplication.tabsResponseCount > 0) {
                ValmeraApplication.tabsResponseCount = 0
            }
        } else {
            tutorHomeViewModel.fetchBottomTabs()
        }
    }

    override fun onReviewerModeChanged(enable: Boolean) {
        // Forwarded only when the profile page is showing; otherwise the change is dropped here.
        val basefragment = pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment
        when(basefragment) {
            is UserProfileFragment -> basefragment.updateReviewerStatus(enable)

        }
    }

    override fun onNameUpdated(name: String) {
        // Same rule as onReviewerModeChanged: only a showing profile page gets the new name.
        val basefragment = pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment
        when(basefragment) {
            is UserProfileFragment -> basefragment.updateName(name)

        }
    }

    /**
     * A chat "message" event (both checks ignore case) shows a badge on the chats tab unless that
     * tab is already selected. Nothing happens while bottomTabs is null.
     */
    override fun onGlobalSocketEvent(gse: GlobalSocketEvent) {
        super.onGlobalSocketEvent(gse)
        if (gse.context != null && gse.context.equals("chat", ignoreCase = true) && gse.type != null &&
            gse.type.equals("message", ignoreCase = true)) {
            val chatIndex = bottomTabs?.let { findTabIndex("SCREEN_CHATS", it) }

                if (chatIndex != null &&
                    chatIndex != selectedTabIndex
                ) {
                    setBadgeVisible(chatIndex,true)
            }
        }
    }

    private fun setBadgeVisible(
     tabIndex :Int,
     visible : Boolean
    ){
        // getItem takes a menu position, while the badge needs the item id. The two match because
        // setupTabs uses list indexes as ids.
        val noOfTabs = binding.bottomView.menu.getItem(tabIndex).itemId
        binding.bottomView.getOrCreateBadge(noOfTabs).setVisible(visible)
        binding.bottomView.getOrCreateBadge(noOfTabs).setBackgroundColor(Color.GREEN)
    }

    fun navigateToSelectedTab() {
        // The local copy fixes the list the posted block will search, even if bottomTabs is
        // replaced before it runs.
        val bottomTabs = bottomTabs
        if (bottomTabs == null) {
            ErrorLogger.logException(Exception("Error: Can't navigate to specific tab as tabs are empty"))
            return
        }
        // Posted to the pager's queue, so the selection runs after the current setup work
        // finishes.
        binding.viewPagerHome.post {
            if (bottomTabs.isEmpty()) return@post
            var position = -1
            //find the tab whose screen matches the requested tab name
            for ((index, tab) in bottomTabs.withIndex()) {
                // A null tabName never matches, so the method then selects nothing.
                if (tab.screen != null && tab.screen.equals(tabName, true)) {
                    position = index; break
                }
            }

            //fall back to the old store tab when the store tab is requested but not present
            if (position == -1 && tabName.equals("SCREEN_STORE", true)) {
                // With no break, the last SCREEN_STORE_OLD tab wins. Example: asking for
                // screen_store with tabs HOME, STORE_OLD and PROFILE finds no exact match, falls
                // back to position 1 and selects menu item 1.
                for ((index, tab) in bottomTabs.withIndex()) {
                    if (tab.screen != null && tab.screen.equals("SCREEN_STORE_OLD", true)) {
                        position = index
                    }
                }
            }
            // Positions at or beyond the menu size are ignored, because only the first five tabs
            // have menu items.
            if (position != -1 && position < binding.bottomView.menu.size()) {
                binding.bottomView.setSelectedItemId(position)
            }
        }
    }

     fun openMaterialIfNeeded(){
        // Opens the material screen only when PARAM_ACTIVITY_NAME is SCREEN_MATERIAL, ignoring
        // case. PARAM_TAB_NAME is passed as the serial number.
        val activityName = intent.getStringExtra("PARAM_ACTIVITY_NAME")
        if(activityName != null){
            if(activityName.equals("SCREEN_MATERIAL", true)){
                val serialNo = intent.getStringExtra("PARAM_TAB_NAME")
                val contentId = intent.getStringExtra("PARAM_VIDEO_ID")
                FreeResourcesActivity.start(this,serialNo,contentId)
            }

        }
    }

    public override fun onCreate(bundle: Bundle?) {

        super.onCreate(bundle)
        // The binding must exist before initHome and the observers run, since their callbacks
        // write to its views.
        val homeBinding = HomeBinding.inflate(layoutInflater)
        binding = homeBinding
        setContentView(binding.root)

        initViewModel()
        initHome()
        tutorHomeViewModel.initHomeData()
        openMaterialIfNeeded()
        observeViewModel()
        // onFreshLaunch runs only when the application reports a fresh launch.
        if ((application as ValmeraApplication).isFreshLaunch) {
            getViewModel().onFreshLaunch()
        }
    }
    override fun onDestroy(){
        super.onDestroy()
        // Pausing the player on destroy and on pause keeps playback from outliving the screen.
        pauseStreamPlayer()
    }

    override fun onPause(){
        super.onPause()
        pauseStreamPlayer()
    }
    private fun pauseStreamPlayer(){
        // Player events go over the application's event bus. Nothing is sent if the context is
        // missing or is not a ValmeraApplication.
        val session = (baseFragmentContext?.applicationContext as? ValmeraApplication)
            ?.getEventBus()
        session?.send(
            PlayerActionEvent(
                AppConstants.PlayerAction.PLAYER_ACTION_PAUSE,
                null
            )
        )
    }
    /**
     * Sends a resume to the player over the same event bus as pauseStreamPlayer; nothing is sent
     * if the bus can't be reached.
     */
    override fun onResume(){
        super.onResume()
        val session =   (baseFragmentContext?.applicationContext as? ValmeraApplication)
            ?.getEventBus()
        session?.send(
            PlayerActionEvent(
                AppConstants.PlayerAction.PLAYER_ACTION_RESUME,
                null
            )
        )
    }

    /**
     * Sends a stop to the player after the activity stops, on the same event bus.
     */
    public override fun onStop() {
        super.onStop()
        val session = (baseFragmentContext?.applicationContext as? ValmeraApplication)?.getEventBus()
        session?.send(
            PlayerActionEvent(
                AppConstants.PlayerAction.PLAYER_ACTION_STOP,
                null
            )
        )
    }

    /**
     * Runs the action button's action for the page showing. Batches pages add a batch and, inside
     * an organization, track the click. Timetable and chats pages run their add action. Dynamic
     * cards pages start a call only when callHelp is set. Other pages do nothing, and exceptions
     * are logged.
     */
    override fun onHomeTabAction() {

        try {
            pagerAdapter.getItem(binding.viewPagerHome.currentItem)?.let {
                val currentFragment = it as? BaseFragment
                when (currentFragment) {
                    is BatchesFragment -> {
                        currentFragment.onAddBatchClicked()
                        if (tutorHomeViewModel.isInOrganization()) {
                            val eventProperties = HashMap<String, Any>().apply {
                                put("screen_name", "batch")
                                put(
                                    "tutor_id",
                                    tutorHomeViewModel.getTutorDetails().tutorId
                                )
                            }
                            Analytics.trackEvent(
                                "batch_listing_add_icon_click",
                                eventProperties,
                                this
                            )
                        }
                    }
                    is TimeTableFragment -> {
                        currentFragment.onAddClicked()
                    }
                    is ChatsListFragment -> {
                        currentFragment.onAddClicked()
                    }
                    is DynamicCardsFragment -> {
                        callHelp?.let { currentFragment.onCallHelpClicked(it) }

                    }
                }
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Refreshes every batches, chats and timetable page, not just the visible one. An exception is
     * logged and ends the loop, so any later pages are not refreshed.
     */
    override fun refreshFragments() {
        try {
            val noTabs = pagerAdapter.count
            for (index in 0 until noTabs) {
                val currentFragment = pagerAdapter.getItem(index)
                if (currentFragment is BatchesFragment) {
                    currentFragment.refreshList()
                } else if (currentFragment is ChatsListFragment) {
                    currentFragment.refreshList()
                } else if (currentFragment is TimeTableFragment) {
                    currentFragment.refreshList()
                }
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }

    }

    fun showUpgradePro() {
        UpgradeProTutorFragment().show(supportFragmentManager, UpgradeProTutorFragment.TAG)
    }

    fun showCategoryIfNeeded(){
        // The application flag is cleared before the screen opens, so it is shown once per flag
        // set.
        if((application as ValmeraApplication).showCategoryScreen){
            (application as ValmeraApplication).showCategoryScreen = false
            startActivity(Intent(baseFragmentContext,CategoryActivity::class.java))
        }
    }

    /**
     * Always hides the loader first. A null response or null tab list changes no tabs. A null
     * callHelp keeps the earlier one.
     */
    fun applyTabsResponse(response: BottomTabsResponse?){
        hideLoading()
        if (response != null && response.data?.callHelp != null) {
            callHelp = response?.data?.callHelp
        }

        if (response?.data?.tabs != null) {

            // getting at max 5 tabs
            if (ViewUtils.isGreaterThan(
                    response.data?.tabs?.size,
                    5
                )
            ) {
                val reducedBottomTabs: ArrayList<BottomTabs> =
                    (response.data?.tabs?.subList(
                        0,
                        5
                    )?.let {
                        ArrayList(
                            it
                        )
                    }) as ArrayList<BottomTabs>
                setupTabs(reducedBottomTabs, response.data?.subscription)
            } else {
                setupTabs(response.data?.tabs, response.data?.subscription)
            }
        }
    }

    fun handleDeeplinkTab(tabPos: Int) {
        // 0 opens batch details from the intent extras; any other value switches to the
        // SCREEN_HOME tab.
        if(tabPos==0){
            handleBatchDeeplink()
        }else {
            tabName = "SCREEN_HOME"
            navigateToSelectedTab()
        }

    }

    fun showTabBadge(tab: BottomTabs){
        // The tab's position in bottomTabs gives the menu position, whose item id keys the badge.
        // setupTabs assigns bottomTabs before calling this.
        bottomTabs?.indexOf(tab)?.let { binding.bottomView.menu.getItem(it).itemId }?.let {
            binding.bottomView.getOrCreateBadge(it).also { badge ->
                badge.setVisible(true)
                badge.setBackgroundColor(Color.GREEN)
            }
        }
    }

    fun handleBatchDeeplink(){
        val batchCode = intent.getStringExtra(PARAM_BATCH_CODE)
        var tabName = intent.getStringExtra(PARAM_BATCH_TAB_NAME)
        val videoId = intent.getStringExtra(PARAM_VIDEO_ID)
        // An empty or missing batch tab name defaults to OVERVIEW. Without a batch code, nothing
        // is opened.
        if(TextUtils.isEmpty(tabName))tabName = "OVERVIEW"

        if(!TextUtils.isEmpty(batchCode)){
            val model = DeeplinkModel().apply {
                setScreen("SCREEN_BATCH_DETAILS")
                setParamOne(batchCode)
                setParamTwo(tabName)
                setParamThree(videoId)
            }
            DeeplinkNavigator.navigate(this@HomeActivity, model, null)
        }

    }

    fun showFeedbackIfNeeded() {
        // Same show-once pattern as showCategoryIfNeeded, using the application's feedback flag.
        if ((application as ValmeraApplication).showFeedbackScreen) {
            (application as ValmeraApplication).showFeedbackScreen = false
            val intent = Intent(baseFragmentContext, FeedbackActivity::class.java)
            startActivity(intent)
        }
    }

    fun showAppSharing(data: AppSharingData?) {
        if (data == null)
            return
        // The dialog gets analytics data built from the feature name. The launch is then tracked
        // with that feature name and the template's achieved number.
        val evenData = AnalyticsEventData(data.featureName, null)
        data.analyticsEventData = evenData
        AppSharingDialogFragment.newInstance(
            this,
            data,
            this
        ).show()
        val appSharedFeatureName = data.featureName
        val templateData = data.templateData
        trackShareabilityAchievement(featureName = appSharedFeatureName, achievedNumber = templateData?.achievedNumber)
    }

     /**
      * Null values are left out of the event, and tutor_id is sent only inside an organization.
      * Any exception is logged.
      */
     fun trackShareabilityAchievement(featureName: String?, achievedNumber: String?) {
        try {
            val map = HashMap<String, Any?>()
            featureName?.let {
                map["feature_name"] = it
            }
            achievedNumber?.let { map["achieved_number"] = it }
            map["screen_name"] = "home"
            if (getViewModel().isInOrganization()) {
                map["tutor_id"] = getViewModel().getDataManager().getLoggedInUserId()
            }
            Analytics.trackEvent("shareability_achievement_app_launch", map, this)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Adds one clickable image per item with a non-empty icon URL; items without one are skipped.
     * Each call appends to toolbarItemsLayout and does not remove earlier images. A click opens
     * the item's deeplink when it has one.
     */
    fun addToolbarItems(toolbarItems: ArrayList<ToolbarItem>?){
        if (toolbarItems.isNullOrEmpty()) return
        for(item in toolbarItems){
            item.iconUrl?.let {
                if(it.isEmpty()) return@let
                val toolbarImageBinding = ToolbarImageBinding.inflate(LayoutInflater.from(this))
                val toolbarImage = toolbarImageBinding.toolbarImage
                ImageUtils.loadImage(toolbarImage, item.iconUrl)
                binding.toolbarItemsLayout.addView(toolbarImageBinding.root)

                toolbarImage.setOnClickListener {
                    item.deeplink?.let { deeplinkModel ->
                        DeeplinkNavigator.navigate(this,deeplinkModel,null)
                        if(deeplinkModel.screen == "SCREEN_MARKETING_COLLATERAL"){

                        }
                    }
                }

                showCoachMarkIfNeeded(item, toolbarImage)
            }

        }
    }

    /**
     * Needs coach mark text, CTA text and a visibilityCount above zero. One stored count and date
     * cover all toolbar items. The first display ignores the date; later ones need count below
     * visibilityCount and a different stored date. Example: with visibilityCount 3, count 1 and
     * yesterday's date, the mark shows and stores count 2 with today. A second item with a coach
     * mark in the same call is then skipped, because the stored date equals today.
     */
    fun showCoachMarkIfNeeded(item:ToolbarItem,view: ImageView){
        val coachMark = item.coachMark
        coachMark ?: return
        val visibilityCount = coachMark.visibilityCount
        if(coachMark.coachMarkText.isNullOrEmpty() || coachMark.ctaText.isNullOrEmpty() ||
            visibilityCount==null || visibilityCount == 0 || visibilityCount <= 0) return

        val currentDate = Date()
        val currentDateStr = SimpleDateFormat(
            DateUtils2.DATE_FORMAT, Locale.getDefault()).format(currentDate)

        // The date saved here is formatted the same way as currentDateStr, so later calls that day
        // see it as today.
        if(tutorHomeViewModel.getDataManager().getCoachMarkShownCount()==0){
            showCoachMark(item, view)
            val nextDate = Date()
            val nextDateStr = SimpleDateFormat(DateUtils2.DATE_FORMAT, Locale.getDefault()).format(
                nextDate)
            getViewModel().getDataManager().setCoachMarkShownCount(getViewModel().getDataManager().getCoachMarkShownCount()+1)
            tutorHomeViewModel.getDataManager().setCoachMarkShownDate(nextDateStr)
            Log.d("shown_counter","shown :${tutorHomeViewModel.getDataManager().getCoachMarkShownCount()}")
        }else if (tutorHomeViewModel.getDataManager().getCoachMarkShownCount()<visibilityCount && tutorHomeViewModel.getDataManager().getCoachMarkShownDate()!=currentDateStr
        ){//shown fewer times than allowed and not yet today
            showCoachMark(item, view)
            tutorHomeViewModel.getDataManager().setCoachMarkShownCount(tutorHomeViewModel.getDataManager().getCoachMarkShownCount()+1)
            tutorHomeViewModel.getDataManager().setCoachMarkShownDate(currentDateStr)
        }

    }

    /**
     * Rechecks the fields for null and then shows the tooltip below the view. The data manager and
     * visibility count are passed along to tooltipHelper.
     */
    fun showCoachMark(item: ToolbarItem, view: ImageView) {
        item.coachMark?.let {
            if(it.coachMarkText != null && it.ctaText != null
                && it.visibilityCount!=null
            ){
                tooltipHelper.show(
                    view,
                    it.coachMarkText,
                    it.ctaText,
                    Gravity.BOTTOM,
                    tutorHomeViewModel.getDataManager(),
                    it.visibilityCount,
                    this
                )
            }
        }

    }

    /**
     * A null tab name is left out of the event. The position is the pager index of the selected
     * page. Exceptions are logged.
     */
    private fun trackTabClick(name:String?,position: Int) {
        try {
            val map = HashMap<String, Any>()
            map["screen_name"] = "home"
            name?.let {
                map["tab_name"] = it
            }
            map["position"] = position
            Analytics.trackEvent("tab_card_click", map, this@HomeActivity)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }
}
