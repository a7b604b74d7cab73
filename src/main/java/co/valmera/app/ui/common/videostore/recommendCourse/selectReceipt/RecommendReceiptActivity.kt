/*
 * Runs a screen where the user picks recipients for a course from a paged, searchable and
 * filterable user list, and returns the picks to the caller as an activity result. onCreate reads
 * the intent extras, injects the presenter, and wires the search box, the list and the filter
 * sheet. The presenter calls back into onUsersLoaded, onFiltersModel and onError. The search text
 * and the selectedFilters map together form the query sent on every reload, whether it is
 * triggered by scrolling, searching, refreshing or applying filters.
 */
package co.valmera.app.ui.common.videostore.recommendCourse.selectReceipt

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUser
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUserResponseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.videostore.genericfilters.GenericFiltersBottomSheet
import co.valmera.app.databinding.ActivityRecommendReceiptBinding
import co.valmera.app.data.model.videostore.filtermodels.CourseFilter
import co.valmera.app.data.model.videostore.filtermodels.GenericFiltersModel
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import androidx.core.content.ContextCompat
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

@Suppress("DEPRECATION")
class RecommendReceiptActivity : BaseActivity(), RecommendView, GenericFiltersBottomSheet.GenericFiltersListener {

    companion object IntentFactory {
        /**
         * Packs the course id, title, type and preselected users under the same extra keys that
         * readIntentExtras looks for; those keys must stay in sync with it.
         */
        fun create(context: Context, courseId: Int, title: String, type: Int, selectedItem: ArrayList<RecommendUser>): Intent {
            return Intent(context, RecommendReceiptActivity::class.java).putExtra("extra_type", type)
                .putExtra("EXTRA_COURSE_ID", courseId)
                .putExtra("extra_title", title)
                .putExtra("extra_selected_items", selectedItem)
        }
    }

    /**
     * Provided by injectDependencies, which must run before any presenter call; the scroll
     * listener checks isInitialized so that early scroll events do nothing.
     */
    @Inject
    lateinit var presenter: RecommendPresenter<RecommendView>
    private lateinit var binding: ActivityRecommendReceiptBinding
    private var screenTitle: String? = null

    private var searchSubject: PublishSubject<String>? = null
    private var disposable: Disposable? = null
    private var adapter: RecommendUserAdapter? = null
    /**
     * Stays -1 when the intent has no course id; the initial load and the scroll paging skip
     * loading only when this is null, not when it is -1.
     */
    private var courseId: Int? = -1
    /**
     * Maps each filter key to its chosen option keys in compact form; updateFilterState rebuilds
     * it and every loadUsers call sends it.
     */
    private var selectedFilters = HashMap<String, String>()
    private var filters = ArrayList<CourseFilter>()
    private var filtersSheet: GenericFiltersBottomSheet? = null

    /**
     * Only a value of 1 enables user loading results, scroll paging and search reloads;
     * readIntentExtras turns a missing extra into -1, not 1.
     */
    private var type = 1
    /**
     * Set from the response count; -1 hides the count label.
     */
    private var studentCount: Int? = -1
    /**
     * Users preselected by the caller; they are handed to the adapter once so that the previous
     * choices show as checked.
     */
    private var selectedItems = ArrayList<RecommendUser>()

    /**
     * Order matters: the extras must be read before the toolbar title and the initial load, and
     * injection must come before setupRecycler and setupFilters, because both call the presenter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRecommendReceiptBinding.inflate(layoutInflater)
        setContentView(binding.root)
        readIntentExtras()
        setupToolbar()
        injectDependencies()
        setupSearch()
        setupRecycler()
        setupFilters()
    }

    /**
     * Completing the subject and disposing the debounce subscription keeps a pending search from
     * calling the presenter after the screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        searchSubject?.onComplete()
        if (disposable?.isDisposed == false) {
            disposable?.dispose()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns the adapter's selection under the same extra key that the caller sent; an empty or
     * absent selection shows a toast and keeps the screen open.
     */
    private fun onDone() {
        val selectedUsers = adapter?.getSelectedUsers()
        if (selectedUsers?.isNotEmpty() == true) {
            val intent = Intent()
            intent.putParcelableArrayListExtra("extra_selected_items", selectedUsers)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            showToast(getString(R.string.please_select_atleast_one_recipient))
        }
    }

    private fun readIntentExtras() {
        if (intent.hasExtra("extra_type"))
            type = intent.getIntExtra("extra_type", -1)

        if (intent.hasExtra("extra_selected_items"))
            // Copies the list into a new ArrayList, so the caller's list is not the one held here.
            selectedItems = ArrayList(intent.getParcelableArrayListExtra<RecommendUser>("extra_selected_items"))

        if (intent.hasExtra("extra_title"))
            screenTitle = intent.getStringExtra("extra_title")

        if (intent.hasExtra("EXTRA_COURSE_ID"))
            courseId = intent.getIntExtra("EXTRA_COURSE_ID", -1)
    }

    /**
     * Ignores results unless type is 1; firstPage picks which flag the adapter receives when the
     * list is added.
     */
    override fun onUsersLoaded(firstPage: Boolean, response: RecommendUserResponseModel.RecommendUserResponse?) {
        if (type == 1) {
            presenter.setLoading(false)
            if (firstPage) {
                response?.list?.let { adapter?.addUsers(false, it) }
            } else {
                response?.list?.let { adapter?.addUsers(true, it) }
            }
            // If the response or its count is null, the label is not hidden, because only -1 hides
            // it.
            this.studentCount = response?.count
            binding.studentCountText.apply {
                if (studentCount == -1) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    text = getString(R.string.student_count, studentCount)
                }
            }
        }
    }

    /**
     * attachView must follow inject, since presenter is only set by the injection.
     */
    private fun injectDependencies() {
        activityComponent?.inject(this)
        presenter.attachView(this)
    }

    override fun showProgress() {
        if (binding.swipeRefreshLayout != null)
            if (!binding.swipeRefreshLayout.isRefreshing)
                binding.swipeRefreshLayout.setRefreshing(true)
    }

    override fun hideProgress() {
        if (binding.swipeRefreshLayout != null)
            if (binding.swipeRefreshLayout.isRefreshing)
                binding.swipeRefreshLayout.setRefreshing(false)
    }

    /**
     * A null or empty title falls back to the default recipients string.
     */
    private fun setupToolbar() {
        binding.toolbar.apply {
            title = if (TextUtils.isEmpty(screenTitle)) getString(R.string.select_recipients) else screenTitle
            setSupportActionBar(this)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Besides the list, this wires the filter buttons, pull-to-refresh and Done, and starts the
     * first load with an empty query and no filters.
     */
    private fun setupRecycler(){
        adapter = RecommendUserAdapter(this, true)
        binding.usersRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.usersRecyclerView.adapter = adapter
        binding.usersRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dX: Int, dY: Int) {
                super.onScrolled(recyclerView, dX, dY)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                // Load the next page once the last item is visible
                if (this@RecommendReceiptActivity::presenter.isInitialized && recyclerView.adapter != null)
                    // Example: with 20 items, the next page is requested once position 19 is the
                    // last visible item, provided no load is in flight and the presenter reports
                    // more pages.
                    if (lastVisibleItem + 1 == recyclerView.adapter!!.itemCount && !presenter.isLoading() && presenter.hasMore() && type == 1)
                        courseId?.let { presenter.loadUsers(false, it, binding.searchLayout.searchInput.text.toString().trim(), selectedFilters)
                        }
            }
        })

        courseId?.let { presenter.loadUsers(false, it, "", HashMap())
        }

        // Runs right after the load request, before any results arrive, so the selection is set on
        // the adapter up front.
        adapter?.setSelectedUsers(selectedItems)

        binding.filterButton.setOnClickListener {
            filtersSheet?.setFilters(filters)
            filtersSheet?.show(supportFragmentManager, "GENERIC_FILTER_BOTTOM_SHEET")
        }

        binding.filterIcon.setOnClickListener {
            filtersSheet?.setFilters(filters)
            filtersSheet?.show(supportFragmentManager, "GENERIC_FILTER_BOTTOM_SHEET")
        }

        // Pull-to-refresh clears the search and every filter, then reloads from the first page.
        binding.swipeRefreshLayout.setOnRefreshListener {
            // Clearing the text also sends an empty query into the debounced search, which may
            // cause a second reload about 750 ms later.
            binding.searchLayout.searchInput.setText("")
            for(filter in filters){
                filter.getSelectedOptions().clear()
            }
            updateFilterState(filters)
            courseId?.let { presenter.loadUsers(true, it, binding.searchLayout.searchInput.text.toString(), selectedFilters)
            }
            // The spinner is stopped at once; the presenter's showProgress and hideProgress drive
            // it during the load.
            binding.swipeRefreshLayout.setRefreshing(false)
            adapter?.reset()
        }

        binding.doneButton.setOnClickListener { onDone() }
    }

    /**
     * The sheet exists before the filters arrive; the presenter's onFiltersModel callback fills
     * the list that the sheet is shown with.
     */
    private fun setupFilters(){
        filtersSheet = GenericFiltersBottomSheet()
        filtersSheet?.setListener(this)
        presenter.loadFilters()
    }

    /**
     * Each keystroke emits the trimmed text; the subscription below only passes on a value after
     * 750 ms with no new input, so typing "ab" quickly triggers a single reload for "ab".
     */
    private fun setupSearch() {
        searchSubject = PublishSubject.create()
        binding.searchLayout.searchInput.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchSubject?.onNext(s.toString().trim())
            }
        })

        // Search queries are debounced before reloading the list
        disposable = searchSubject?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe ({
                // A null courseId becomes -1 here, unlike in the scroll path, which skips the
                // load.
                if (type == 1) {
                    presenter.loadUsers(true, courseId ?: -1, it, selectedFilters)
                }
            }, {
                it.printStackTrace()
            })
    }

    /**
     * Replaces the stored filters with the sheet's result, rebuilds selectedFilters, then reloads
     * from the first page with the current search text.
     */
    override fun onFiltersApplied(filters: java.util.ArrayList<CourseFilter>) {
        this.filters.clear()
        this.filters.addAll(filters)
        updateFilterState(this.filters)
        presenter.loadUsers(true, courseId ?: -1, binding.searchLayout.searchInput.text.toString(), selectedFilters)
    }

    /**
     * Walks the stored filters list rather than the parameter, and also highlights the filter icon
     * and shows the indicator whenever any filter is active.
     */
    private fun updateFilterState(filters: ArrayList<CourseFilter>) {
        for (filter in this.filters) {
            if (filter.getSelectedOptions().isNotEmpty())
                // The option keys set is flattened to text with spaces removed; for example, keys
                // 3 and 7 become "[3,7]".
                selectedFilters.put(filter.key, filter.getSelectedOptions().keys.toString().replace(" ",""))
            else
                selectedFilters.remove(filter.key)
        }
        if (selectedFilters.size > 0) {
            binding.filterIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary))
            binding.filterIndicator.visibility = View.VISIBLE
        } else {
            binding.filterIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorSecondaryText))
            binding.filterIndicator.visibility = View.INVISIBLE
        }
    }

    /**
     * Appends to the existing list, so each call adds the filters it receives.
     */
    override fun onFiltersModel(genericFiltersModel: GenericFiltersModel) {
        genericFiltersModel.getData()?.getFilters()?.let { this.filters.addAll(it) }
    }

    /**
     * Any presenter error shows its message and then leaves the screen through the normal back
     * path, with no result set.
     */
    override fun onError(errorMessage: String?) {
        showToast(errorMessage)
        onBackPressed()
    }

}
