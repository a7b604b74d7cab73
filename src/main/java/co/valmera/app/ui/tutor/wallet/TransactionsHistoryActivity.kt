/*
 * Shows a paged list of wallet transactions. onCreate wires the view model, toolbar, observer and
 * list, then asks for the first page. Every load goes through loadTransactions, which empties the
 * adapter only when starting from the top and then asks the view model to fetch. The observer
 * hands returned data to the adapter and switches between the list and a no-data layout. Reaching
 * the bottom of the list asks for the next page, a filter sheet reloads from the top whenever its
 * filter changes, and receipt rows call back into downloadReceipt, which either starts a download
 * service or requests storage permission.
 */
package co.valmera.app.ui.tutor.wallet

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.tutor.feemanagement.downloadreceipt.DownloadPaymentReceiptService
import co.valmera.app.databinding.ActivityTransactionsHistoryBinding
import co.valmera.app.utils.extensions.toInverseVisibility
import co.valmera.app.utils.extensions.toVisibility
import javax.inject.Inject

class TransactionsHistoryActivity : BaseActivity() {

    @Inject
    lateinit var viewModel: TransactionViewModel

    lateinit var binding: ActivityTransactionsHistoryBinding

    /**
     * Created in setupRecyclerView, which onCreate calls after observeViewModel, so the observer
     * reaches the adapter only through safe calls.
     */
    private var adapter: TransactionsAdapter? = null
    /**
     * Built on the first filter tap and kept, so later taps show the same sheet instance again.
     */
    private var filterBottomSheet: TransactionFilterBottomSheet? = null

    // ---------------------------------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTransactionsHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupViewModel()
        setupToolbar()
        observeViewModel()
        setupRecyclerView()
        // true means start from the first page, so the adapter is emptied before the fetch.
        loadTransactions(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        menu.findItem(R.id.option_1).apply {
            icon = ContextCompat.getDrawable(this@TransactionsHistoryActivity, R.drawable.ic_filter_new_transparent)
            title = getString(R.string.filter)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.option_1 -> {
                showFilterSheet()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Setup
    // ---------------------------------------------------------------------------------------------

    private fun setupViewModel() {
        activityComponent.inject(this)
        // This replaces the field that activityComponent.inject just filled, so the activity uses the
        // instance held by ViewModelProvider.
        viewModel = ViewModelProvider(this, viewModelFactory)[TransactionViewModel::class.java]
    }

    private fun observeViewModel() {
        viewModel.getTransactionsLiveData().observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showProgress()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    val list = resource.data
                    // Null data leaves the adapter as it is, but the empty state below is still
                    // recomputed from what the adapter holds.
                    if (list != null) adapter?.setItems(list)
                    adapter?.let { updateEmptyState(it.isEmpty()) }
                }
                // On error only the loader is hidden; the list and no-data layout keep their
                // previous visibility.
                ResourceStatus.ERROR -> hideLoading()
                else -> {}
            }
        }
    }

    private fun setupToolbar() {
        binding.toolbar.apply {
            setNavigationIcon(R.drawable.ic_arrow_back)
            setSupportActionBar(this)
        }
        supportActionBar?.apply {
            title = getString(R.string.transaction_history)
            setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun setupRecyclerView() {
        adapter = TransactionsAdapter(
            arrayListOf(),
            object : OnReceiptDownloadListener {
                override fun onDownloadRequested(filePath: String) {
                    downloadReceipt(filePath)
                }
            }
        )

        binding.rvTransactions.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@TransactionsHistoryActivity)
            adapter = this@TransactionsHistoryActivity.adapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // canScrollVertically(1) is false only at the bottom edge, and the idle check
                    // waits until the scroll has settled. The isLoading guard stops a second page
                    // request while one is in flight, and hasMoreItems stops requests after the
                    // last page.
                    if (!recyclerView.canScrollVertically(1) &&
                        newState == RecyclerView.SCROLL_STATE_IDLE &&
                        !viewModel.isLoading() && viewModel.hasMoreItems()
                    ) {
                        loadTransactions(false)
                    }
                }
            })
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------------

    private fun loadTransactions(isFromTop: Boolean) {
        // Clearing first keeps a reload, such as the first load or a filter change, from mixing
        // old rows with the new results.
        if (isFromTop) adapter?.clear()
        viewModel.fetchTransactions(isFromTop)
    }

    private fun showFilterSheet() {
        if (filterBottomSheet == null) {
            filterBottomSheet = TransactionFilterBottomSheet(object : OnFilterChangedListener {
                // The flag is ignored; any filter change reloads from the first page.
                override fun onFilterChanged(hasFilterApplied: Boolean) {
                    loadTransactions(true)
                }
            })
        }
        filterBottomSheet?.show(supportFragmentManager, "TRANSACTION_FILTER")
    }

    private fun updateEmptyState(isEmpty: Boolean) {
        binding.layoutNoData.root.visibility = isEmpty.toVisibility()
        binding.rvTransactions.visibility = isEmpty.toInverseVisibility()
    }

    private fun downloadReceipt(downloadUrl: String?) {
        // A null or empty path means there is no receipt yet, so the user sees a message and
        // nothing is downloaded.
        if (downloadUrl.isNullOrEmpty()) {
            showMessage(R.string.receipt_not_generated_yet)
            return
        }
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The URL is nested in a Bundle that travels under the "param_bundle" extra, so the
            // receiving service must unpack both levels.
            val bundle = Bundle().apply { putString("param_download_url", downloadUrl) }
            val intent = Intent(this, DownloadPaymentReceiptService::class.java)
                .putExtra("param_bundle", bundle)
            startService(intent)
            showMessage(R.string.receipt_being_downloaded_check_notification)
        } else {
            val permissions = viewModel.getPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            requestPermissions(69, *permissions)
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Nested Types
    // ---------------------------------------------------------------------------------------------

    interface OnReceiptDownloadListener {
        /**
         * The only shown implementation passes this string straight to downloadReceipt, which uses
         * it as the download URL.
         */
        fun onDownloadRequested(filePath: String)
    }

    interface OnFilterChangedListener {
        /**
         * The implementation in showFilterSheet ignores this flag.
         */
        fun onFilterChanged(hasFilterApplied: Boolean)
    }
}
