/*
 * Shows a tutor's coupon list with paging, debounced search and pull-to-refresh, plus one reusable
 * bottom sheet of per-coupon actions. The activity is the view for an injected presenter: it asks
 * the presenter to fetch coupons, change a status or delete a coupon, and the presenter reports
 * back through onCouponsLoaded, onCouponStatusUpdated and the loading callbacks. The adapter calls
 * back into onShowCouponActions and onCouponClicked, which fill the sheet or open the details
 * screen. searchQuery is shared by search, scroll paging, refresh and the reloads after an update,
 * so each reload keeps the current filter. Injection must come before list setup, because the
 * first fetch is issued there.
 */
package co.valmera.app.ui.tutor.couponManagement.couponListing

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType.CouponCreateDiscountType
import co.valmera.app.ui.tutor.couponManagement.couponHistory.CouponHistory
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListingBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListingModel
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails
import co.valmera.app.ui.tutor.home.HomeActivity
import co.valmera.app.utils.AppUtils
import co.valmera.app.config.ConfigProvider
import co.valmera.app.utils.ViewUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import co.valmera.app.databinding.CouponListingBinding
import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog
import co.valmera.app.data.model.coupon.CouponStatusResponse
import javax.inject.Inject
import co.valmera.app.utils.DeeplinkNavigator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import co.valmera.app.utils.analytics.Analytics
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Acts as the presenter's view and as the adapter's action listener. One bottom sheet is built
 * once and refilled for whichever coupon the user opens.
 */
class CouponListing : BaseActivity(), CouponListingView, CouponAdapter.CouponActionListener {
    private lateinit var binding: CouponListingBinding

    /**
     * Created once in setupBottomSheet and reused for every coupon. It is null until then, so
     * every access uses a safe call.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null

    /**
     * Action rows inside the sheet, looked up once. showCouponActions hides them all and then
     * shows the ones allowed for the chosen coupon.
     */
    private var llShare: LinearLayout? = null
    private var llShareCoupon: LinearLayout? = null
    private var llEditCoupon: LinearLayout? = null
    private var llMakeInactive: LinearLayout? = null
    private var llMakeActive: LinearLayout? = null
    private var llViewEditHistory: LinearLayout? = null
    private var llDelete: LinearLayout? = null
    private var couponAdapter: CouponAdapter? = null
    /**
     * Counts first-page loads that returned a nonzero total. onCouponsLoaded uses it to tell a
     * list that has never had coupons apart from a search or reload that now returns none.
     */
    private var pageCount = 0

    /**
     * Debounced search subscription, disposed in onDestroy.
     */
    private var searchDisposable: Disposable? = null
    private var searchSubject: PublishSubject<String>? = null
    /**
     * Latest trimmed search text. It is set on every keystroke, so paging and refresh use it even
     * before the debounced fetch fires. It stays null until the user types.
     */
    private var searchQuery: String? = null

    /**
     * Filled in setupInjection. Because it is lateinit, reading it before that throws.
     */
    @Inject
    lateinit var presenter: Presenter<CouponListingView>
    /**
     * Setup order matters: injection attaches the presenter before setupRecyclerView issues the
     * first fetch, and the sheet is built before any row can open it. Both create buttons send the
     * same analytics event with the same map and open the discount-type screen. A swipe fetches
     * the first page again, keeping the current search text, only when the isRefreshing check
     * passes.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CouponListingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupInjection()
        setupToolbar()
        setupRecyclerView()
        setupBottomSheet()
        setupSearch()
        val hashMap = HashMap<String, Any>()
        hashMap["screen_name"] = "course"
        binding.createCouponButton.setOnClickListener {
            Analytics.trackEvent("create_coupon_click", hashMap, this)
            startActivity(Intent(this, CouponCreateDiscountType::class.java))
        }
        binding.createCouponFab.setOnClickListener {
            Analytics.trackEvent("create_coupon_click", hashMap, this)
            startActivity(Intent(this, CouponCreateDiscountType::class.java))
        }
        binding.swipeRefresh.setOnRefreshListener {
            if (!isRefreshing()) {
                binding.swipeRefresh.isRefreshing = true
                presenter.fetchCoupons(true, searchQuery)
            }
        }
    }

    /**
     * Fills the injected fields and attaches this activity as the presenter's view. It must run
     * before any presenter call.
     */
    private fun setupInjection() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.coupon_code_full))
    }

    /**
     * Wires the search view. Opening it hides searchLayout and closing it restores the layout.
     * Typed text goes through searchSubject, so the list reloads only after a pause in typing.
     */
    private fun setupSearch() {
        val searchPlate =
            binding.searchView.findViewById<View>(androidx.appcompat.R.id.search_plate)
        searchPlate.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        binding.searchView.setOnSearchClickListener {
            binding.searchLayout.visibility = View.GONE
        }
        // Returning false lets the search view run its own close handling after the layout is
        // restored.
        binding.searchView.setOnCloseListener {
            binding.searchLayout.visibility = View.VISIBLE
            binding.searchView.visibility = View.VISIBLE
            return@setOnCloseListener false
        }
        // Search queries are debounced before the coupon list is reloaded
        searchSubject = PublishSubject.create()
        // Example with the 750 ms debounce: typing "ma" and then "mat" within 750 ms emits only
        // "mat", which becomes a first-page fetch. Errors are only printed, and an error ends the
        // subscription, so later text no longer triggers fetches.
        searchDisposable = searchSubject?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({
                searchQuery = it
                presenter.fetchCoupons(true, it)
            }, {
                it.printStackTrace()
            })
        binding.searchView.setOnQueryTextListener(object : androidx.appcompat.widget.SearchView.OnQueryTextListener {
            // Trims before storing and emitting, so "  abc " and "abc" give the same query. An
            // empty string is still emitted and passed to fetchCoupons. Returning true marks the
            // change as handled.
            override fun onQueryTextChange(newText: String): Boolean {
                searchQuery = newText.trim()
                searchSubject?.onNext(newText.trim())
                return true 
            }

            // Returning false leaves submit to the search view's default handling. Fetching is
            // driven only by text changes.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })
    }

    /**
     * Creates the adapter, issues the first unfiltered page fetch and adds scroll-based paging. It
     * also lets the search icon expand the search view.
     */
    private fun setupRecyclerView() {
        binding.recyclerView.apply {
            couponAdapter = CouponAdapter(this@CouponListing)
            layoutManager = LinearLayoutManager(this@CouponListing, LinearLayoutManager.VERTICAL, false)
            adapter = couponAdapter
            presenter.fetchCoupons(true, null)
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val pos = layoutManager.findLastVisibleItemPosition()
                    val numItems = recyclerView.adapter?.itemCount
                    // Load the next page once the last item is visible
                    numItems?.let {
                        // Example: with 20 items loaded and index 19 the last visible one, pos + 1
                        // equals 20. The next page is then requested unless a fetch is running or
                        // the presenter reports no more items. Every further scroll repeats the
                        // same check.
                        if (pos + 1 == numItems && !presenter.isLoading() && presenter.hasMoreItems()) {
                            presenter.fetchCoupons(false, searchQuery)
                        }
                    }
                }
            })
        }
        // Acts only while the search view is collapsed. Setting isIconified to false expands it
        // and hides the header layout it replaces.
        binding.searchIcon.setOnClickListener {
            if (binding.searchView.isIconified) {
                binding.searchLayout.visibility = View.GONE
                binding.searchView.isIconified = false
            }
        }
    }

    /**
     * Inflates the action sheet once. The view is inflated with no parent and handed to the dialog
     * as its content. Cancel only dismisses the sheet.
     */
    private fun setupBottomSheet() {
        bottomSheetDialog = BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.coupon_bottomsheet_listingscreen, null)
        bottomSheetDialog?.setContentView(sheetView)
        llShare = sheetView.findViewById(R.id.llshare)
        llShareCoupon = sheetView.findViewById(R.id.ll_sharecoupon)
        llEditCoupon = sheetView.findViewById(R.id.ll_edit_coupon)
        llMakeInactive = sheetView.findViewById(R.id.ll_make_inactive)
        llMakeActive = sheetView.findViewById(R.id.ll_make_active)
        llViewEditHistory = sheetView.findViewById(R.id.ll_view_edit_history)
        llDelete = sheetView.findViewById(R.id.ll_delete)

        val cancelBtn = sheetView.findViewById<TextView>(R.id.cancel)
        cancelBtn.setOnClickListener {
            bottomSheetDialog?.dismiss()
        }
    }

    /**
     * Fills the shared sheet for one coupon. Every row is hidden first because the previous
     * coupon's rows would otherwise stay visible, then the status branch picks rows. Every click
     * listener is reassigned so it captures this coupon's code and status.
     */
    private fun showCouponActions(couponListingModel: CouponListingModel) {
        // couponId holds the status string, couponCode holds the type string, and text holds the
        // code that later screens and presenter calls receive. isEditable is true only when the
        // flag equals 1.
        val couponId = couponListingModel.couponStatus?.status
        val couponCode = couponListingModel.couponType?.type
        val text = couponListingModel.couponCode?.code
        val image = couponListingModel.description
        val isEditable = couponListingModel.isEditable == 1

        llShare?.visibility = View.GONE
        llShareCoupon?.visibility = View.GONE
        llMakeInactive?.visibility = View.GONE
        llMakeActive?.visibility = View.GONE
        llEditCoupon?.visibility = View.GONE
        llViewEditHistory?.visibility = View.GONE
        llDelete?.visibility = View.GONE

        // Available actions depend on the coupon status, its type and whether it can be edited
        when {
            
            // Branches match exact strings. A status not listed, a null status, or ACTIVE with a
            // type other than Public or Private leaves every row hidden, so the sheet shows only
            // Cancel. Edit, delete and the status toggles need isEditable, while edit history
            // shows for every matched status.
            couponId == "INACTIVE" -> {
                if (isEditable){
                    llEditCoupon?.visibility = View.VISIBLE
                    llMakeActive?.visibility = View.VISIBLE
                    llDelete?.visibility = View.VISIBLE
                }
                llViewEditHistory?.visibility = View.VISIBLE
            }

            
            couponId == "EXPIRED" -> {
                if (isEditable){
                    llEditCoupon?.visibility = View.VISIBLE
                    llDelete?.visibility = View.VISIBLE
                }
                llViewEditHistory?.visibility = View.VISIBLE
            }

            couponId == "EXHAUSTED" -> {
                if (isEditable){
                    llEditCoupon?.visibility = View.VISIBLE
                    llDelete?.visibility = View.VISIBLE
                }
                llViewEditHistory?.visibility = View.VISIBLE
            }

            
            couponId == "COMING SOON" -> {
                if (isEditable){
                    llEditCoupon?.visibility = View.VISIBLE
                    llDelete?.visibility = View.VISIBLE
                }
                llViewEditHistory?.visibility = View.VISIBLE
            }

            
            couponId == "ACTIVE" && couponCode == "Public" -> {
                if (isEditable){
                    llEditCoupon?.visibility = View.VISIBLE
                    llMakeInactive?.visibility = View.VISIBLE
                    llDelete?.visibility = View.VISIBLE
                }
                // Exactly one share row is visible: llShare when the stored share setting is not
                // true, and llShareCoupon when it is.
                llShare?.visibility = ViewUtils.toVisibility(!ViewUtils.isTrue(presenter.getDataManager().getCouponShareSetting()))
                llShareCoupon?.visibility = ViewUtils.toVisibility(ViewUtils.isTrue(presenter.getDataManager().getCouponShareSetting()))
                llViewEditHistory?.visibility = View.VISIBLE
            }

            
            couponId == "ACTIVE" && couponCode == "Private" -> {
                if (isEditable){
                    llEditCoupon?.visibility = View.VISIBLE
                    llMakeInactive?.visibility = View.VISIBLE
                    llDelete?.visibility = View.VISIBLE
                }
                // Same share choice as the Public branch. The two ACTIVE branches show identical
                // rows.
                llShare?.visibility = ViewUtils.toVisibility(!ViewUtils.isTrue(presenter.getDataManager().getCouponShareSetting()))
                llShareCoupon?.visibility = ViewUtils.toVisibility(ViewUtils.isTrue(presenter.getDataManager().getCouponShareSetting()))
                llViewEditHistory?.visibility = View.VISIBLE
            }
        }

        // Builds the store text from the app name, the deeplink host and the org code, then shares
        // it with the coupon description and code. Unlike the other rows, this one leaves the
        // sheet open.
        llShare?.setOnClickListener {
            val stringBuilder =  getString(R.string.app_name) +
                    " App : http://" + getString(R.string.deeplink_base_url_org) + "/app/store?orgCode=" +
                    ConfigProvider.getOrgCode()
            AppUtils.getInstance().shareCouponLink(this, stringBuilder, image, text)
        }

        // ACTIVE coupons get an explanation dialog instead of a delete prompt. Every other status
        // goes to the delete confirmation.
        llDelete?.setOnClickListener {
            if (couponId == "ACTIVE") {
                showCannotDeleteDialog()
            } else {
                showDeleteConfirmDialog(text)
            }
        }

        // Both toggles share one dialog. The boolean selects the wording and the status requested
        // from the presenter.
        llMakeActive?.setOnClickListener {
            showStatusConfirmDialog(text, true)
        }

        llMakeInactive?.setOnClickListener {
            showStatusConfirmDialog(text, false)
        }

        // Reuses the creation flow in edit mode, identified by the coupon code.
        llEditCoupon?.setOnClickListener {
            bottomSheetDialog?.dismiss()
            val intent = Intent(this, CouponCreateDiscountType::class.java)
            intent.putExtra("PARAM_EDIT_COUPON", true)
            intent.putExtra("PARAM_COUPON_CODE", text)
            startActivity(intent)
        }

        llShareCoupon?.setOnClickListener {
            bottomSheetDialog?.dismiss()
            val stringBuilder =  getString(R.string.app_name) +
                    " App : http://" + getString(R.string.deeplink_base_url_org) + "/app/store?orgCode=" +
                    ConfigProvider.getOrgCode()
            // When the organization details or the generic-share flag are missing, 1 is passed.
            AppUtils.getInstance().shareCouponMessage(this, stringBuilder, image, text, presenter.getOrganizationDetails()?.isGenericShare ?: 1)
        }

        // The history screen receives only the coupon code.
        llViewEditHistory?.setOnClickListener {
            bottomSheetDialog?.dismiss()
            val intent = Intent(this, CouponHistory::class.java)
            intent.putExtra("PARAM_COUPON_CODE", text)
            startActivity(intent)
        }
    }
    /**
     * Adapter callback. The sheet is refilled before it is shown, so it never displays a previous
     * coupon's rows.
     */
    override fun onShowCouponActions(couponListingModel: CouponListingModel) {
        showCouponActions(couponListingModel)
        bottomSheetDialog?.show()
    }

    /**
     * Opens details with the code and the same isEditable == 1 test the sheet uses. A null code is
     * passed as a null extra.
     */
    override fun onCouponClicked(couponListingModel: CouponListingModel) {
        val intent = Intent(this, CouponDetails::class.java)
            .putExtra("PARAM_COUPON_CODE", couponListingModel.couponCode?.code)
            .putExtra("PARAM_IS_EDITABLE", couponListingModel.isEditable == 1)

        startActivity(intent)
    }

    /**
     * Presenter callback for a finished fetch. When isNewList is true, the adapter data is
     * replaced and the refresh indicator stops. When it is false, the page is appended and the
     * header and empty states are left untouched. The searchQuery parameter shadows the field and
     * is the query the fetch used.
     */
    override fun onCouponsLoaded(
        isNewList: Boolean,
        couponListingModel: CouponListingBaseModel?,
        searchQuery: String?
    ) {
        // Example: a first load totalling 0 with pageCount 0 shows the empty state. After a load
        // of 12, pageCount is 1, so a later search that totals 0 shows the no-results view inside
        // the list container. A reload with no query that totals 0 shows the empty state again. A
        // null model or null data counts as 0.
        if (isNewList) {
            val couponsCount = couponListingModel?.data?.totalCount ?: 0
              if (couponsCount != 0) {
                  binding.listContainer.visibility = View.VISIBLE
                  binding.resultsHeader.visibility = View.VISIBLE
                  binding.searchIcon.visibility = View.VISIBLE
                  binding.createCouponFab.show()
                  binding.emptyStateView.visibility = View.GONE
                  val text = getString(R.string.x_your_coupon_codes, couponsCount)
                  binding.countText.text = text
                  binding.noResultsView.visibility = View.GONE
                  // Counted once per nonzero first-page load, not per page. Only whether it is
                  // nonzero is ever tested.
                  pageCount++
              }

             else if (couponsCount == 0 && pageCount == 0) {
                  binding.listContainer.visibility = View.GONE
                  binding.createCouponFab.hide()
                  binding.emptyStateView.visibility = View.VISIBLE

              }
            else if(couponsCount == 0 && pageCount != 0 && !searchQuery.isNullOrEmpty()){
                  binding.listContainer.visibility = View.VISIBLE
                  binding.resultsHeader.visibility = View.GONE
                  binding.createCouponFab.show()
                  binding.noResultsView.visibility = View.VISIBLE
                  binding.emptyStateView.visibility = View.GONE
              }
              else if(couponsCount == 0 && pageCount != 0 && searchQuery.isNullOrEmpty()){
                  binding.listContainer.visibility = View.GONE
                  binding.createCouponFab.hide()
                  binding.emptyStateView.visibility = View.VISIBLE
              }


            // Runs for every first-page result, including zero, so the adapter receives the new
            // list even when nothing matches.
            couponAdapter?.setCoupons(couponListingModel?.data?.coupons)
            binding.swipeRefresh.isRefreshing = false
        } else {
            couponAdapter?.addCoupons(couponListingModel?.data?.coupons)
        }
    }

    /**
     * Builds the prompt from the shared message, the code and the status word. The positive button
     * shows the status upper-cased with Locale.ROOT, so the label does not depend on the device
     * locale. Confirming sends the request, and the reply arrives in onCouponStatusUpdated.
     */
    private fun showStatusConfirmDialog(text: String?, isActivateRequest: Boolean) {
        val status = if (isActivateRequest) getString(R.string.active_small) else getString(R.string.inactive_small)
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.sure_to_make_coupon_active_inactive)+ " "+ text +" "+ status+"?")
            .setCancelable(false)
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog?.dismiss() }
            .setPositiveButton(getString(R.string.make_active_inactive, status.uppercase(Locale.ROOT))) { dialog, _ ->
                presenter.updateCouponStatus(text, isActivateRequest)
                dialog?.dismiss()
            }
            .create().also {
                if (!it.isShowing) {
                    it.show()
                }
            }
    }

    /**
     * Shown instead of a delete prompt for ACTIVE coupons. It passes a listener whose callbacks do
     * nothing and turns cancelling off before showing.
     */
    private fun showCannotDeleteDialog() {
       val title = getString(R.string.cannot_delete_coupon)
        val message = getString(R.string.your_coupon_code_is_active_visible)
        val positiveButton = getString(R.string.okay)

        ConfirmationDialog(this,
            1,
            R.drawable.ic_close_cross_red_circle,
            title,
            message,
            positiveButton,
            NoOpDialogListener(),
            false,
            "").apply { setCancelable(false)
        }.also {
            if (!it.isShowing) {
                it.show()
            }
        }
    }

    /**
     * Confirming asks the presenter to delete the coupon and then starts this listing screen again
     * without waiting for the reply. The outcome arrives in onCouponStatusUpdated.
     */
    private fun showDeleteConfirmDialog(text: String?) {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.sure_to_delete_coupon, text))
            .setCancelable(false)
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog?.dismiss() }
            .setPositiveButton(R.string.delete) { dialog, _ ->
                presenter.deleteCoupon(text)
                startActivity(Intent(this, CouponListing::class.java))
                dialog?.dismiss()
            }
            .create().also {
                if (!it.isShowing) {
                    it.show()
                }
            }
    }

    /**
     * Handles both deletes and status changes. When isDeleted is true it reads data.deleted: null
     * or false shows a generic error, and true dismisses the sheet and reloads. Otherwise any
     * non-null data.status counts as success, and request picks the activated or inactivated
     * message. Each success reloads page one with the current search text.
     */
    override fun onCouponStatusUpdated(statusResponse: CouponStatusResponse?, isDeleted: Boolean?, request: Boolean) {
        if (isDeleted == true){
            val isSuccess = statusResponse?.data?.deleted
            if (isSuccess != null) {
                if (isSuccess) {
                    showToast(getString(R.string.coupon_code_deleted))
                    bottomSheetDialog?.dismiss()
                    presenter.fetchCoupons(true, searchQuery)
                } else {
                    showMessage(R.string.something_went_wrong)
                }
            } else showMessage(R.string.something_went_wrong)
        } else {
            if (statusResponse?.data?.status != null) {
                bottomSheetDialog?.dismiss()
                if (request == true) {
                    showMessage(R.string.coupon_activated)
                } else {
                    showMessage(R.string.coupon_inactivated)
                }
                presenter.fetchCoupons(true, searchQuery)
            } else showMessage(R.string.something_went_wrong)
        }
    }

    /**
     * The presenter's loading state is shown through the swipe indicator.
     */
    override fun showLoading() {
        binding.swipeRefresh.isRefreshing = true
    }

    override fun hideLoading() {
        binding.swipeRefresh.isRefreshing = false
    }

    /**
     * Builds the help deeplink for the options menu. An exception from the setters is only
     * printed, and the model is returned with whatever was set before it.
     */
    private fun buildHelpDeeplink(): DeeplinkModel {
        val deeplinkModel = DeeplinkModel()
        try {
            deeplinkModel.setScreen("UTIL_WEBVIEW")
            deeplinkModel.setParamOne("http://help.learning-app.example/")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return deeplinkModel
    }

    /**
     * Restores the header and collapses the search view each time the screen stops.
     */
    override fun onStop() {
        super.onStop()
        binding.searchLayout.visibility = View.VISIBLE
        binding.searchView.onActionViewCollapsed()
    }

    /**
     * Back opens the home screen with FLAG_ACTIVITY_CLEAR_TOP and finishes this activity instead
     * of returning to the previous screen.
     */
    override fun onBackPressed() {
        val i = Intent(this, HomeActivity::class.java)
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(i)
        finish()
    }

    /**
     * When an intent is delivered to this existing instance, the first page is reloaded with no
     * search text. searchQuery keeps its old value for later paging and refreshes.
     */
    override fun onNewIntent(intent: Intent) {
        presenter.fetchCoupons(true, null)
        super.onNewIntent(intent)
    }


    /**
     * Reuses a single-option menu and turns its one item into the help entry.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        val infoMenuItem = menu.findItem(R.id.option_1)
        infoMenuItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_info_help))
        infoMenuItem.title = getString(R.string.help)
        return true
    }

    /**
     * The toolbar up arrow goes through the same home navigation as back. The help item opens the
     * help deeplink.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.option_1 -> {
                DeeplinkNavigator.navigate(this, buildHelpDeeplink())
                true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Returns the negation of the indicator's current state. The swipe listener negates it again,
     * so a swipe fetches only while the layout reports that it is refreshing, which the layout
     * sets when a pull triggers the listener. The final false is reached only if swipeRefresh is
     * null.
     */
    override fun isRefreshing(): Boolean {
        binding.swipeRefresh?.apply {
            return !binding.swipeRefresh.isRefreshing
        }
        return false
    }

    /**
     * Disposes the search stream before detaching the presenter, so no pending debounced query
     * reaches it afterwards.
     */
    override fun onDestroy() {
        searchDisposable?.apply {
            if (!isDisposed) dispose()
        }
        presenter.onDetach()
        super.onDestroy()
    }

    /**
     * Listener with empty callbacks, for dialogs whose buttons need no follow-up action.
     */
    class NoOpDialogListener : ConfirmationDialog.ConfirmDialogListener {
        override fun onConfirm(from: Int) {}
        override fun onCancel(from: Int) {}
    }

}
