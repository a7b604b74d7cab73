/*
 * Shows a paged, searchable list of courses that can be narrowed by category chips and filter
 * options, and opens a course's detail screen when one is tapped. onCreate first fills
 * queryParams, multiSelectParams, tabCategoryId and headerTitle, either from an ACTION_VIEW link's
 * query string or from intent extras. It then builds the toolbar, search box, category chips,
 * course list and filter sheet in that order. Every load goes through presenter.fetchCourses with
 * the shared queryParams and filterParams maps, and the presenter answers through
 * onCoursesFetched, onCategoriesFetched and onFiltersFetched. Search, chip taps, filter changes,
 * returning from a course and scrolling to the end all trigger a load; only the scroll load asks
 * for a further page instead of a reset.
 */
package co.valmera.app.ui.common.videostore.courseListing

import co.valmera.app.utils.analytics.Analytics
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.data.model.videostore.course.CourseBaseModel
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.videostore.genericfilters.GenericFiltersBottomSheet
import co.valmera.app.utils.AppConstants
import co.valmera.app.config.ConfigProvider
import co.valmera.app.databinding.ActivityCourseListingBinding
import co.valmera.app.data.model.videostore.filtermodels.CourseFilter
import co.valmera.app.data.model.videostore.filtermodels.GenericFiltersModel
import co.valmera.app.utils.DeeplinkNavigator
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.ViewUtils
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import androidx.core.content.ContextCompat
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

/**
 * Serves as the presenter's view and as the course adapters' click listener; setupList passes this
 * activity to whichever adapter it builds.
 */
class CourseListingActivity : BaseActivity(), CourseListingView, CourseItemListener {

    /**
     * These are intent extra keys for callers that start this screen. PARAM_SEARCH is never read
     * as a key; it is compared against the PARAM_CLICKED_SOURCE value.
     */
    companion object Constants {
        const val PARAM_TAB_CATEGORY_ID = "PARAM_TAB_CATEGORY_ID"
        const val PARAM_TAB_CATEGORY_NAME = "PARAM_TAB_CATEGORY_NAME"
        const val PARAM_QUERY_PARAM = "PARAM_QUERY_PARAM"
        const val PARAM_COUPON_NAME = "PARAM_COUPON_NAME"
        const val PARAM_COUPON_DISCOUNT = "PARAM_COUPON_DISCOUNT"
        const val PARAM_SEARCH = "PARAM_SEARCH"
        const val PARAM_CLICKED_SOURCE = "PARAM_CLICKED_SOURCE"
    }

    /**
     * Only one of the two adapters is created, chosen by isNewListing in setupList. The other
     * stays null, so the null-safe calls on it do nothing.
     */
    private var courseListAdapter: CourseListAdapter? = null
    private var newCourseListAdapter: NewCourseListAdapter? = null
    /**
     * Receives the trimmed text on every keystroke and is debounced in setupSearch before any load
     * is made.
     */
    private var searchSubject: PublishSubject<String>? = null
    /**
     * Disposed in onDestroy so that the debounced subscriber stops calling the presenter once the
     * activity is gone.
     */
    private var searchDisposable: Disposable? = null
    private var searchEditText: EditText? = null
    private var filtersSheet: GenericFiltersBottomSheet? = null
    /**
     * Set when a course is opened, so that onResume reloads page one on return; onResume then
     * clears it.
     */
    private var shouldRefreshOnResume = false
    /**
     * Read once in onCreate from the data manager's new-listing flag. It decides which adapter
     * type setupList builds and which one onCoursesFetched updates.
     */
    private var isNewListing = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCourseListingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Must run before any presenter call; the flag read on the next line already uses the
        // injected presenter.
        injectDependencies()
        isNewListing = ViewUtils.isTrue(presenter.getDataManager().getNewListingFlag())

        // On the link path, only a student or tutor with a non-empty query string continues;
        // anyone else is sent to the login screen. For example, a link ending in
        // "?tabCategoryId=5" hands "tabCategoryId=5" to readIntentExtras.
        if (intent.action != null && intent.action == Intent.ACTION_VIEW) {
            try {
                if (presenter.isStudent() || presenter.isTutor()) {
                    val intentData = this.intent?.data
                    val extractQuery = extractQuery(intentData?.toString())
                    if (!TextUtils.isEmpty(extractQuery)) {
                        readIntentExtras(extractQuery!!)
                        isDeepLink = true
                    } else {
                        openLogin()
                    }
                } else {
                    openLogin()
                }
            } catch (e: Exception) {
                ErrorLogger.logException(e)
                showToast(R.string.error_loading)
                finish()
                return
            }
        } else {
            // An in-app launch needs both the category id extra and the query param extra; without
            // them the screen closes at once.
            if (intent.hasExtra(PARAM_TAB_CATEGORY_ID) && intent.hasExtra(PARAM_QUERY_PARAM)) {
                tabQueryParam = intent.getStringExtra(PARAM_QUERY_PARAM)

                // Only an all-digit id is converted, so letters cannot reach toInt. An empty or
                // non-digit id leaves tabCategoryId at -1.
                if (!TextUtils.isEmpty(intent.getStringExtra(PARAM_TAB_CATEGORY_ID)) &&
                    TextUtils.isDigitsOnly(intent.getStringExtra(PARAM_TAB_CATEGORY_ID))) {
                    intent.getStringExtra(PARAM_TAB_CATEGORY_ID)?.let { tabCategoryId = it.toInt() }
                }
                headerTitle = intent.getStringExtra(PARAM_TAB_CATEGORY_NAME)
                // A non-empty query string takes precedence and is parsed into the parameter maps.
                // Otherwise only the id is sent, as tabCategoryId "7", or "-1" when the id was not
                // converted.
                if (!tabQueryParam.isNullOrEmpty()) {
                    tabQueryParam?.let { readIntentExtras(it) }
                } else {
                    queryParams["tabCategoryId"] = tabCategoryId.toString()
                }
            } else {
                finish()
                return
            }
        }

        // Every query map is already filled at this point. As a result, setupCategories'
        // sub-category request and setupList's first load both see the launch values.
        setupToolbar()
        setupSearch()
        setupCategories()
        setupList()
        setupFilters()
        setupFilterVisibility()

        // The filter icon is made invisible but keeps its space in two cases: the store-filter
        // flag is on while filter access is off, or the user is a tutor who is not an admin while
        // the store-filter flag is off.
        if (
            (ViewUtils.isTrue(presenter.getDataManager().getStoreFilterFlag()) &&
                    ViewUtils.isFalse(presenter.getDataManager().getFilterAccessFlag())) || (
                    presenter.isTutor() &&
                            !presenter.isAdmin() &&
                            ViewUtils.isFalse(presenter.getDataManager().getStoreFilterFlag())
                    )
        ) {
            binding.ivFilter.visibility = View.INVISIBLE
        }

        // couponName is replaced only when the extra is present; otherwise it keeps its
        // empty-string default.
        if (intent.hasExtra(PARAM_COUPON_NAME)) {
            couponName = intent.getStringExtra(PARAM_COUPON_NAME)
            val discountText = intent.getStringExtra(PARAM_COUPON_DISCOUNT)
        }


        // The comparison ignores case, so "search" or "SEARCH" focuses the search box. In that
        // branch clickedSource is not stored and stays null in the click analytics.
        if (intent.hasExtra(PARAM_CLICKED_SOURCE) && intent.getStringExtra(PARAM_CLICKED_SOURCE).equals(PARAM_SEARCH, true)) {
            updateSearchBarVisibility()
            searchEditText?.requestFocus()
        } else {
            if (intent.hasExtra(PARAM_CLICKED_SOURCE) && ViewUtils.isNotEmpty(intent.getStringExtra(PARAM_CLICKED_SOURCE))) {
                clickedSource = intent.getStringExtra(PARAM_CLICKED_SOURCE)
            }
        }
    }

    /**
     * The sheet's listener copies the returned selection into the activity's filter list, rebuilds
     * filterParams from it and reloads page one with the current search text. The filter options
     * themselves are requested here for tabCategoryId, or -1 when it is null, and arrive in
     * onFiltersFetched.
     */
    private fun setupFilters() {
        filtersSheet = GenericFiltersBottomSheet().apply {
            setListener(object : GenericFiltersBottomSheet.GenericFiltersListener {
                override fun onFiltersApplied(filters: ArrayList<CourseFilter>) {
                    this@CourseListingActivity.filters.clear()
                    this@CourseListingActivity.filters.addAll(filters)
                    applyFilters(this@CourseListingActivity.filters)
                    presenter.fetchCourses(
                        reset = true,
                        search = searchEditText?.text.toString(),
                        queryParams = this@CourseListingActivity.queryParams,
                        filterParams = this@CourseListingActivity.filterParams,
                        withoutSearchResults = null
                    )
                }
            })
        }
        presenter.fetchFilters(tabCategoryId ?: -1)
    }


    /**
     * Each keystroke pushes trimmed text into searchSubject. debounce(750 ms) passes on a value
     * only after 750 ms with no newer one, so typing "java" quickly produces a single load for
     * "java". That value is delivered on the main thread, recorded as a search analytics event and
     * used to load page one with the current query and filter params. An error is only printed,
     * and under RxJava rules it ends the subscription, so later keystrokes no longer trigger
     * loads.
     */
    private fun setupSearch() {
        binding.layoutSearch.searchContainer.visibility = View.VISIBLE

        searchEditText = findViewById(R.id.et_search)
        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchSubject?.onNext(s.toString().trim())
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        searchSubject = PublishSubject.create()
        searchDisposable = searchSubject?.debounce(750L, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({
                try {
                    // An analytics failure is logged and does not stop the load below.
                    val hashMap = hashMapOf<String, Any>("search_query" to it)
                    Analytics.trackEvent("content_market_search_course", hashMap, this)
                } catch (e: Exception) {
                    ErrorLogger.logException(e)
                }
                presenter.fetchCourses(
                    reset = true,
                    search = it,
                    queryParams = queryParams,
                    filterParams = filterParams,
                    withoutSearchResults = null
                )
            }) {
                it.printStackTrace()
            }
    }

    /**
     * Replaces the filter list with the server's filters and shows the filter row only when at
     * least one filter came back. If the data or its filter list is null, the list stays empty and
     * the row's visibility is left as it was.
     */
    override fun onFiltersFetched(genericFiltersModel: GenericFiltersModel) {
        filters.clear()
        genericFiltersModel.getData()?.let {
            it.getFilters()?.let { listData ->
                if (listData.size > 0) {
                    binding.layoutFilter.visibility = View.VISIBLE
                    filters.addAll(listData)
                } else {
                    binding.layoutFilter.visibility = View.GONE
                }
            }
        }
    }

    /**
     * A reset clears the active adapter before appending, so page one replaces the old list while
     * a scroll page is added to the end. The header from the response becomes the title only when
     * no headerTitle came with the launch. The empty state is judged by the adapter's whole item
     * count rather than this response alone, so an empty later page keeps the list on screen.
     */
    @SuppressLint("SetTextI18n")
    override fun onCoursesFetched(reset: Boolean, response: CourseListModel) {
        if (reset) {
            if (isNewListing) {
                newCourseListAdapter?.clearItems()
            } else {
                courseListAdapter?.clearItems()
            }
        }
        if (isNewListing) {
            newCourseListAdapter?.addItems(response.courseList.courses)
        } else {
            courseListAdapter?.addItems(response.courseList.courses)
        }

        binding.tvCoursesCount.text = String.format(getString(R.string.courses_total_count), response.courseList.totalCount)

        if (headerTitle.isNullOrEmpty() && !TextUtils.isEmpty(response.courseList.categoryIdHeader)) {
            supportActionBar?.setTitle(response.courseList.categoryIdHeader)
        }

        val hasCourses = if (isNewListing) {
            ViewUtils.isGreaterThan(newCourseListAdapter?.getItems()?.size, 0)
        } else {
            ViewUtils.isGreaterThan(courseListAdapter?.getItems()?.size, 0)
        }
        if (hasCourses) {
            binding.rvCourses.visibility = View.VISIBLE
            binding.layoutNoCourses.visibility = View.GONE
        } else {
            binding.rvCourses.visibility = View.GONE
            binding.layoutNoCourses.visibility = View.VISIBLE
        }
    }

    /**
     * If the launch parameters held a multi-value categoryId, those ids are first sent to
     * fetchSubCategories, and the result arrives in onCategoriesFetched. Tapping a chip toggles
     * its id in selectedCategoryIds and writes the whole set as the categoryId param with spaces
     * removed; ids 3 and 8 become "[3,8]" or "[8,3]", following the set's order. When the last
     * chip is deselected, the launch categoryId set is restored, or the param is removed if there
     * was none. Page one is then reloaded with the current search text.
     */
    private fun setupCategories() {
        if (multiSelectParams.containsKey("categoryId")) {
            multiSelectParams["categoryId"]?.let {
                presenter.fetchSubCategories(ArrayList(it))
            }
        }
        categoryAdapter = CategoryAdapter(arrayListOf()).apply {
            setListener(object : CategoryAdapter.CategoryListener {
                override fun onCategoryClicked(subCategory: CategoryResponseModel.CategoryResponse) {
                    categoryAdapter?.notifyDataSetChanged()
                    if (selectedCategoryIds.contains("${subCategory.id}")) {
                        selectedCategoryIds.remove("${subCategory.id}")
                    } else {
                        selectedCategoryIds.add("${subCategory.id}")
                    }
                    if (selectedCategoryIds.size == 0) {
                        if (multiSelectParams.containsKey(categoryParamKey)) {
                            multiSelectParams[categoryParamKey]?.let {
                                queryParams[categoryParamKey] = "$it".replace(" ", "")
                            }
                        } else {
                            queryParams.remove(categoryParamKey)
                        }

                    } else {
                        queryParams[categoryParamKey] = "$selectedCategoryIds".replace(" ", "")
                    }

                    presenter.fetchCourses(
                        reset = true,
                        search = searchEditText?.text.toString(),
                        queryParams = queryParams,
                        filterParams = filterParams,
                        withoutSearchResults = null
                    )


                }
            })
        }
        binding.rvCategories.apply {
            adapter = categoryAdapter
            // Defaults to two horizontal rows; onCategoriesFetched later changes the row count
            // based on how many categories arrive.
            layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL)
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        if (!TextUtils.isEmpty(headerTitle)) {
            supportActionBar?.setTitle(headerTitle)
        } else {
            supportActionBar?.setTitle(getString(R.string.courses))
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Pull-to-refresh drops chip selections back to the launch categoryId and zeroes every
        // filter's options and range bounds. It then rebuilds filterParams, which leaves it empty,
        // and clears the search box. No load is made here directly: the cleared text goes through
        // searchSubject, so the reload comes from the debounced subscriber after 750 ms.
        binding.swipeRefreshLayout.setOnRefreshListener {
            selectedCategoryIds.clear()
            categoryAdapter?.getSelectedIds()?.clear()
            categoryAdapter?.notifyDataSetChanged()
            if (multiSelectParams.containsKey(categoryParamKey)) {
                multiSelectParams[categoryParamKey]?.let {
                    queryParams[categoryParamKey] = "$it".replace(" ", "")
                }
            } else {
                queryParams.remove(categoryParamKey)
            }

            filterParams.clear()
            filters.forEach { filter ->
                filter.getSelectedOptions().clear()
                filter.setSelectedMax(0)
                filter.setSelectedMin(0)
            }
            applyFilters(filters)
            searchEditText?.setText("")
        }

        // The sheet is given the current filter list each time it opens; the tag names the
        // fragment in the fragment manager.
        binding.ivFilter.setOnClickListener {
            filtersSheet?.apply {
                setFilters(this@CourseListingActivity.filters)
                show(supportFragmentManager, "GENERIC_FILTER_BOTTOM_SHEET")
            }
        }
    }

    /**
     * Walks the activity's filter field, the same list every caller here passes in. A filter with
     * selected options is sent as its option keys, for example "[2,5]". A range filter is sent as
     * "[min,max]" only when max is non-zero and the range differs from the full bounds: 100..500
     * within 0..1000 gives "[100,500]", while 0..1000 removes the key. When any param remains, the
     * icon takes the primary tint and the applied dot is shown.
     */
    private fun applyFilters(filters: ArrayList<CourseFilter>) {
        this.filters.forEach { filter: CourseFilter ->
            when {
                filter.getSelectedOptions().isNotEmpty() -> {
                    val ids = filter.getSelectedOptions().keys
                    val selectedValues = HashSet(ids).toString()
                    filterParams[filter.getKey()] = selectedValues.replace(" ", "")
                }
                filter.getType().equals("range", true) -> {
                    if (filter.getSelectedMax() != 0 && (filter.getSelectedMin() != filter.getMinValue() || (filter.getSelectedMax() != filter.getMaxValue()))) {
                        val value = "[" + filter.getSelectedMin() + "," + filter.getSelectedMax() + "]"
                        filterParams[filter.getKey()] = value
                    } else {
                        filterParams.remove(filter.getKey())
                    }
                }
                else -> {
                    filterParams.remove(filter.getKey())
                }
            }
        }
        if (filterParams.size > 0) {
            binding.ivFilter.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary))
            binding.viewFilterApplied.visibility = View.VISIBLE
        } else {
            binding.ivFilter.setColorFilter(ContextCompat.getColor(this, R.color.colorSecondaryText))
            binding.viewFilterApplied.visibility = View.INVISIBLE
        }
    }

    /**
     * Logs the click with the payable amount divided by 100, so 49900 is recorded as 499.0. A
     * student gets a PURCHASED or NEW status, a non-student viewing a course with isOwn 0 gets
     * IMPORTED or NON-IMPORTED, and anyone else gets no status. It then opens COURSE_DETAILS
     * through DeeplinkNavigator, passing the course id and name.
     */
    override fun onCourseClicked(courseBaseModel: CourseBaseModel) {
        try {
            val hashMap = hashMapOf<String, Any>(
                "course_id" to courseBaseModel.id
            )
            courseBaseModel.name?.let { hashMap["course_name"] = it }
            hashMap["final_amount"] = courseBaseModel.totalPayableAmount / 100F
            hashMap["course_price"] = courseBaseModel.price
            if (presenter.isStudent()) {
                hashMap["course_status"] =
                    if (courseBaseModel.isPurchased == AppConstants.TriState.YES.value) "PURCHASED" else "NEW"
            } else if (courseBaseModel.isOwn == 0) {
                hashMap["course_status"] =
                    if (courseBaseModel.isReselling == AppConstants.TriState.YES.value) "IMPORTED" else "NON-IMPORTED"
            }
            tabCategoryId?.let { hashMap["tab_category_id"] = it.toString() }
            headerTitle?.let { hashMap["tab_category_name"] = it }
            tabQueryParam?.let { hashMap["tab_query_param"] = it }
            clickedSource?.let { hashMap["screen_name"] = it }
            Analytics.trackEvent("course_overview_from_listing", hashMap, this)
        } catch (e: java.lang.Exception) {
            ErrorLogger.logException(e)
        }

        // Makes onResume reload page one when the user comes back from the details screen.
        shouldRefreshOnResume = true
        val deeplinkModel = DeeplinkModel()
        deeplinkModel.screen = "COURSE_DETAILS"
        deeplinkModel.paramOne = courseBaseModel.id.toString()
        deeplinkModel.paramTwo = courseBaseModel.name
        deeplinkModel.paramSource = "courseListing"
        DeeplinkNavigator.openDeeplink(this, deeplinkModel)
    }

    /**
     * Assigned first thing in onCreate; every view access goes through it.
     */
    private lateinit var binding: ActivityCourseListingBinding

    private var headerTitle: String? = null

    /**
     * Filled by injectDependencies, which must run before any presenter call.
     */
    @Inject
    lateinit var presenter: CourseListingPresenter<CourseListingView>

    private var clickedSource: String? = null
    private var categoryAdapter: CategoryAdapter? = null
    /**
     * -1 means no category id. It is replaced only by an all-digit extra or by a tabCategoryId
     * query parameter.
     */
    private var tabCategoryId: Int? = -1
    private var tabQueryParam: String? = ""
    private var couponName: String? = ""
    private var isDeepLink = false

    /**
     * queryParams goes with every load, and categoryParamKey is the key the chip selection writes
     * into it. multiSelectParams keeps the launch params that had several values, so the
     * categoryId param can be restored from it. filterParams is rebuilt only by applyFilters.
     */
    private val categoryParamKey = "categoryId"
    private val selectedCategoryIds = HashSet<String>()
    private val queryParams = HashMap<String, String>()
    private val multiSelectParams = HashMap<String, HashSet<String>>()
    private val filterParams = HashMap<String, String>()
    val filters = ArrayList<CourseFilter>()

    /**
     * After a link launch, the first back press opens the login screen, which also finishes this
     * activity, instead of returning to the caller.
     */
    override fun onBackPressed() {
        if (isDeepLink) {
            openLogin()
            isDeepLink = false
        } else {
            super.onBackPressed()
            ViewUtils.isNotEmpty(couponName)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Only a course click sets the flag, so ordinary resumes do not reload the list.
     */
    override fun onResume() {
        super.onResume()
        if (shouldRefreshOnResume) {
            presenter.fetchCourses(
                reset = true,
                search = searchEditText?.text.toString(),
                queryParams = queryParams,
                filterParams = filterParams,
                withoutSearchResults = null
            )
            shouldRefreshOnResume = false
        }
    }

    override fun onDestroy() {
        searchDisposable?.dispose()
        super.onDestroy()
    }


    /**
     * Returns the text between the first "?" and any second one; text ending in "?a=1&b=2" gives
     * "a=1&b=2". It returns null for null, for empty text or when there is no "?". A trailing "?"
     * gives "", which onCreate treats as empty and answers by opening login.
     */
    private fun extractQuery(data: String?): String? {
        if (data.isNullOrEmpty()) return null
        return if (data.contains("?")) data.split("?")[1] else null
    }

    /**
     * Opens the login screen and finishes this one, so back from login does not return here.
     */
    private fun openLogin() {
        startActivity(Intent(this, LoginLandingActivity::class.java))
        finish()
    }

    private fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    /**
     * More than 10 categories use two chip rows and 10 or fewer use one, so 12 gives two rows and
     * 4 gives one. An empty list hides the section, and a null list changes nothing.
     */
    override fun onCategoriesFetched(categoryList: ArrayList<CategoryResponseModel.CategoryResponse>?) {
        categoryList?.apply {
            if (this.size > 0) {
                binding.layoutCategories.visibility = View.VISIBLE
                categoryAdapter?.addItems(this)
                if (this.size > 10) {
                    if (binding.rvCategories.layoutManager is StaggeredGridLayoutManager) {
                        (binding.rvCategories.layoutManager as StaggeredGridLayoutManager).spanCount = 2
                    }
                } else {
                    if (binding.rvCategories.layoutManager is StaggeredGridLayoutManager) {
                        (binding.rvCategories.layoutManager as StaggeredGridLayoutManager).spanCount = 1
                    }
                }
            } else {
                binding.layoutCategories.visibility = View.GONE
            }

        }
    }

    override fun showRefreshing() {
        if (!binding.swipeRefreshLayout.isRefreshing) {
            binding.swipeRefreshLayout.isRefreshing = true
        }
    }

    /**
     * The spinner is turned off after a 500 ms delay rather than at once.
     */
    override fun hideRefreshing() {
        if (binding.swipeRefreshLayout.isRefreshing) {
            Handler().postDelayed({
                binding.swipeRefreshLayout.isRefreshing = false
            }, 500)
        }
    }

    /**
     * The base URL is prefixed only so that Uri can split the query into names and decoded values.
     * A value containing "[" or "," becomes a set, so "categoryId=[3, 8]" stores {"3","8"} in
     * multiSelectParams; any other value goes into queryParams as is. tabCategoryId is taken from
     * a single-value param via toInt, which throws on non-numeric text. Each set is then written
     * back into queryParams without spaces, so the example is sent as "[3,8]".
     */
    private fun readIntentExtras(searchParams: String) {
        val uri: Uri = Uri.parse(ConfigProvider.getBaseUrl() + "?" + searchParams)
        val numberOfQueryParams = uri.queryParameterNames.size
        if (numberOfQueryParams > 0) {
            for (key in uri.queryParameterNames) {
                val value = uri.getQueryParameter(key)
                value?.let {
                    if (it.contains("[") || it.contains(",")) {
                        val valueSet =
                            HashSet<String>(it.trim().replace("[", "").replace("]", "").replace(" ", "").split(","))
                        multiSelectParams[key] = valueSet
                    } else {
                        queryParams[key] = it
                    }
                }
            }
        }
        if (queryParams.containsKey("tabCategoryId")) {
            tabCategoryId = queryParams["tabCategoryId"]?.toInt()
        }

        for (query in multiSelectParams) {
            val key = query.key
            val valueSet = query.value
            queryParams[key] = valueSet.toString().replace(" ", "")
        }

    }

    private fun setupFilterVisibility() {
    }

    private fun updateSearchBarVisibility() {
        binding.layoutSearch.searchContainer.visibility = View.VISIBLE
    }

    /**
     * Requests page one with no search text, then builds the adapter chosen by isNewListing, tells
     * it whether the user is a tutor, and attaches it to a vertical list.
     */
    private fun setupList() {
        presenter.fetchCourses(
            reset = true,
            search = null,
            queryParams = queryParams,
            filterParams = filterParams,
            withoutSearchResults = null
        )
        if (isNewListing) {
            newCourseListAdapter = NewCourseListAdapter(this, arrayListOf(), this)
        } else {
            courseListAdapter = CourseListAdapter(this, arrayListOf(), this)
        }

        if (isNewListing) {
            newCourseListAdapter?.setIsTutor(presenter.isTutor())
        } else {
            courseListAdapter?.setIsTutor(presenter.isTutor())
        }
        binding.rvCourses.apply {
            adapter = if (isNewListing) {
                newCourseListAdapter
            } else {
                courseListAdapter
            }
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            // Loads the next page once the last item is visible; with 20 items this happens when
            // position 19 shows. The load is skipped while a request is running or when the
            // presenter reports no more items, so repeated scroll events do not stack requests.
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val lastVisibleItemPosition = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                    val adapter = recyclerView.adapter
                    if (adapter != null && lastVisibleItemPosition + 1 == adapter.itemCount) {
                        if (!presenter.isLoading()) {
                            if (presenter.hasMoreItems()) {
                                presenter.fetchCourses(
                                    reset = false,
                                    search = searchEditText?.text.toString(),
                                    queryParams = queryParams,
                                    filterParams = filterParams,
                                    withoutSearchResults = null
                                )
                            }
                        }
                    }
                }
            })
        }
    }
}
