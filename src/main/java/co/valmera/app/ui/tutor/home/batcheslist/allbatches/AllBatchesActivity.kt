/*
 * Shows a paged list of the tutor's batches in one of two modes chosen by the intent's type extra:
 * 1 gives the archived list, any other value gives the full list with sorting and a link to the
 * archived one. The activity injects a BatchesPresenter, attaches itself as its view and asks it
 * for pages through fetchBatches. The presenter calls back into showBatches and the progress
 * methods. Search text, the sort key and the mode travel with every request: a fresh load for
 * search, sort, swipe or a returning details screen, and a follow-up page on scroll.
 */
package co.valmera.app.ui.tutor.home.batcheslist.allbatches

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.batchV2.BatchesListingModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import co.valmera.app.databinding.ActivityAllBatchesBinding
import co.valmera.app.databinding.LayoutBatchBinding
import co.valmera.app.events.BackPressedEvent
import co.valmera.app.ui.tutor.home.batcheslist.BatchesPresenter
import co.valmera.app.ui.tutor.home.batcheslist.BatchesView
import co.valmera.app.ui.tutor.home.batcheslist.BatchesAdapter
import co.valmera.app.utils.AppUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class AllBatchesActivity : BaseActivity(), BatchesView {
    companion object {
        private const val PARAM_TYPE = "PARAM_TYPE"

        /**
         * Builds the launch intent; the type passed here becomes the mode read in setupViews, so 1
         * opens the archived list.
         */
        fun createIntent(context: Context, type: Int): Intent {
            return Intent(context, AllBatchesActivity::class.java).putExtra(PARAM_TYPE, type)
        }
    }

    @Inject
    lateinit var presenter: BatchesPresenter<BatchesView>

    private lateinit var binding: ActivityAllBatchesBinding
    private lateinit var layoutBatch: LayoutBatchBinding
    private var searchDisposable: Disposable? = null
    private var searchSubject: PublishSubject<String>? = null
    private var adapter: BatchesAdapter? = null
    private var sortMenu: PopupMenu? = null
    /**
     * Mode flag: 1 means archived; it stays 1 when the extra is missing.
     */
    private var type: Int = 1
    /**
     * Sort key sent with every fetch: empty in archived mode, otherwise "createdAt" or
     * "batchName".
     */
    private var sortBy: String = ""

    /**
     * Posts a BackPressedEvent on the application event bus before closing, so listeners hear of
     * it ahead of finish; the toolbar's home button goes through here too.
     */
    override fun onBackPressed() {
        (application as ValmeraApplication).getEventBus().send(BackPressedEvent())
        finish()
    }

    override fun onDestroy() {
        // Disposing stops the debounced search stream, so a pending query cannot reach the
        // presenter after the screen is gone.
        searchDisposable?.dispose()
        searchDisposable = null
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAllBatchesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        layoutBatch = binding.layoutBatch
        // Injection and attachView must run before setupViews, because setupViews calls the
        // presenter straight away.
        injectDependencies()
        setupViews()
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

    fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    override fun showProgress() {
        showLoading()
        // The spinner flag set here is what isNotRefreshing reports back.
        binding.swipeRefreshLayout.isRefreshing = true
    }

    override fun hideProgress() {
        hideLoading()
        binding.swipeRefreshLayout.isRefreshing = false
    }

    /**
     * The counter shows archivedBatchesCount (on the full list, the row that opens the archived
     * ones); a null count throws at the !! below.
     */
    override fun showBatches(totalBatches: BatchesListingModel.TotalBatchesNew, refresh: Boolean) {
        adapter?.updateBatches(totalBatches.batchList, refresh)
        val archivedBatchesCount = totalBatches.archivedBatchesCount
        updateArchivedCount(archivedBatchesCount!!)
        // Drives the empty-state block from the adapter's count after the update above.
        layoutBatch.llNoBatches.visibility = AppUtils.getVisibility(!AppUtils.isGreaterThan(adapter?.itemCount, 0))
        // itemCount is a non-null Int, so this shows the list whenever an adapter exists, even
        // with zero items.
        adapter?.itemCount?.let { layoutBatch.llBatches.visibility = View.VISIBLE }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Refetches from the first page with the current search and sort when the details screen
        // started with request 1011 finishes with result code 12322.
        if (requestCode == 1011 && resultCode == 12322) {
            presenter.fetchBatches(true, layoutBatch.searchView.query.toString(), sortBy, type)
        }
    }

    fun setupViews() {
        type = intent.getIntExtra(PARAM_TYPE, 1)
        setupToolbar()
        setupSearch()
        val isArchived = type == 1
        // The sort row is shown only on the full list; archived mode sends an empty sort key.
        layoutBatch.llSort.visibility = AppUtils.getVisibility(!isArchived)
        if (isArchived) {
            sortBy = ""
        } else {
            sortBy = "createdAt"
            setupSortMenu()
            // sortBy was just set to "createdAt", so this picks the recently-added label.
            when (sortBy) {
                "batchName" -> {
                    layoutBatch.tvSortBy.setText(R.string.sort_by_batch_name)
                }
                else -> {
                    layoutBatch.tvSortBy.setText(R.string.sort_by_recently_added)
                }
            }
        }
        layoutBatch.rvBatches.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        adapter = BatchesAdapter(
                ArrayList(),
                object : BatchesAdapter.BatchClickListener {
                    override fun onBatchClick(batch: BatchesListingModel.BatchNew) {
                        val intent = Intent(this@AllBatchesActivity, BatchDetailsActivity::class.java)
                                .putExtra("PARAM_BATCH_CODE", batch.batchCode)
                        // Starts the details screen with request code 1011, which onActivityResult
                        // matches when it returns.
                        startActivityForResult(intent, 1011)
                    }
                })
        layoutBatch.rvBatches.adapter = adapter
        // The first load uses an empty query, since the search box starts blank.
        presenter.fetchBatches(true, "", sortBy, type)
        layoutBatch.rvBatches.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // Load the next page once the last item is visible
                if (layoutManager.findLastVisibleItemPosition() + 1 == recyclerView.adapter!!.itemCount) {
                    // The loading and has-more checks stop repeated scroll events from requesting
                    // the same page twice or asking past the end.
                    if (!presenter.isLoading() && presenter.hasMoreItems()) {
                        presenter.fetchBatches(false, layoutBatch.searchView.query.toString(), sortBy, type)
                    }
                }
            }
        })
        binding.swipeRefreshLayout.setOnRefreshListener { onRefresh() }
        layoutBatch.llSort.setOnClickListener { onSortMenuClick(it) }
        // This replaces the search-icon listener set inside setupSearch; both expand the search
        // the same way.
        layoutBatch.ivSearch.setOnClickListener { onExpandSearchClick(it) }

        if (type == 1) {
            layoutBatch.tvNoBatches.text = getString(R.string.no_archived_batches)
            layoutBatch.noBatchesDescription.visibility = View.GONE
        } else {
            // Only the full list makes the archived counter clickable; it opens this same screen
            // in archived mode.
            layoutBatch.tvArchivedCount.setOnClickListener { startActivity(createIntent(this, 1)) }
        }
    }

    fun expandSearch() {
        // Expands only from the collapsed state, hiding the header so the search box takes its
        // place.
        if (layoutBatch.searchView.isIconified) {
            layoutBatch.llHeader.visibility = View.GONE
            layoutBatch.searchView.isIconified = false
        }
    }

    fun updateArchivedCount(count: Int) {
        layoutBatch.tvArchivedCount.visibility = AppUtils.getVisibility(AppUtils.isValidCount(count))
        // A count of -1 leaves the previous counter text in place; other counts pick the plural
        // form, e.g. 1 gives the singular string.
        if (count != -1) {
            layoutBatch.tvArchivedCount.text = resources.getQuantityString(R.plurals.x_archived_batch, count, count)
        }
    }

    fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        binding.toolbar.setTitle(getString(if (type == 1) R.string.archived_batches else R.string.all_batches))
        setSupportActionBar(binding.toolbar)
        // The support action bar exists because it was set just above, so the up arrow can be
        // enabled here.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    fun setupSortMenu() {
        sortMenu = PopupMenu(this, layoutBatch.llSort)
        sortMenu?.menuInflater?.inflate(R.menu.menu_batches_sort, sortMenu?.menu)
        sortMenu?.setOnMenuItemClickListener { onSortMenuItemClick(it) }
    }

    fun setupSearch() {
        // Paints the SearchView's inner plate white by looking up the appcompat search_plate id.
        val searchPlate = layoutBatch.searchView.findViewById<View>(androidx.appcompat.R.id.search_plate)
        searchPlate.setBackgroundColor(resources.getColor(R.color.white))

        searchSubject = PublishSubject.create()
        // Debounce typed queries before searching
        searchDisposable = searchSubject
            ?.debounce(750L, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ query -> onSearchQuery(query) }) { logError(it) }
        layoutBatch.searchView.setOnSearchClickListener { onSearchOpened(it) }
        layoutBatch.searchView.setOnCloseListener { onSearchClosed() }
        layoutBatch.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submit handling to the SearchView, since queries are
                // already sent as the text changes.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                searchSubject?.onNext(newText)
                return true
            }
        })
        layoutBatch.ivSearch.setOnClickListener { onSearchIconClick(it) }
    }

    private fun onRefresh() {
        // Runs only while the swipe layout reports refreshing, which the pull gesture sets before
        // calling the listener.
        if (!isNotRefreshing()) {
            // On the full list a pull-to-refresh resets sorting to recently added. The search
            // query is kept and sent with the fetch.
            if (type != 1) {
                layoutBatch.tvSortBy.setText(R.string.sort_by_recently_added)
                sortBy = "createdAt"
            }
            // When a query is present the search box is expanded, so the filter applied to the
            // refreshed list stays visible.
            if (!TextUtils.isEmpty(layoutBatch.searchView.query)) {
                if (layoutBatch.searchView.isIconified) {
                    layoutBatch.llHeader.visibility = View.GONE
                    layoutBatch.searchView.isIconified = false
                }
            }
            presenter.fetchBatches(true, layoutBatch.searchView.query.toString(), sortBy, type)
        }
    }

    override fun isNotRefreshing(): Boolean {
        return !binding.swipeRefreshLayout.isRefreshing
    }

    private fun onSortMenuItemClick(item: MenuItem): Boolean {
        var handled = true
        if (item.itemId == R.id.sort_option_batch_name) {
            layoutBatch.tvSortBy.setText(R.string.sort_by_batch_name)
            // Choosing the sort already in use only resets the label and sends no new request.
            if (sortBy != "batchName") {
                sortBy = "batchName"
                presenter.fetchBatches(true, layoutBatch.searchView.query.toString(), sortBy, type)
            }
        } else if (item.itemId == R.id.sort_option_recently_added) {
            layoutBatch.tvSortBy.setText(R.string.sort_by_recently_added)
            if (sortBy != "createdAt") {
                sortBy = "createdAt"
                presenter.fetchBatches(true, layoutBatch.searchView.query.toString(), sortBy, type)
            }
        } else {
            // Returning false for unknown items lets the popup menu pass them on.
            handled = false
        }
        return handled
    }

    private fun onSortMenuClick(view: View) {
        sortMenu?.show()
    }

    private fun onExpandSearchClick(view: View) {
        expandSearch()
    }

    private fun onSearchIconClick(view: View) {
        if (layoutBatch.searchView.isIconified) {
            layoutBatch.llHeader.visibility = View.GONE
            layoutBatch.searchView.isIconified = false
        }
    }

    private fun onSearchClosed(): Boolean {
        // Returning false lets the SearchView carry out its usual collapse after the header is
        // shown again.
        layoutBatch.llHeader.visibility = View.VISIBLE
        return false
    }

    private fun onSearchOpened(view: View) {
        layoutBatch.llHeader.visibility = View.GONE
    }

    private fun onSearchQuery(query: String) {
        // Each debounced query restarts from the first page with the current sort and mode.
        presenter.fetchBatches(true, query, sortBy, type)
    }

    private fun logError(throwable: Throwable) {
        // Errors from the search stream are only printed, and the subscription then ends.
        throwable.printStackTrace()
    }
}
