/*
 * Shows a student's dashboard: a total test count, a chosen batch, and that batch's tests split
 * into offline and online lists, which feed a performance chart and a test list. Loading runs
 * through the presenter: loadData asks for the dashboard, onDashboardLoaded refills the batches
 * and calls updateBatchHeader, which asks for the chosen batch's tests, and onTestsLoaded splits
 * them and redraws. The text of tvSortBy is the shared state that both updateChart and
 * updateAdapterList compare against to pick a list. Picking another batch opens a selection
 * screen, and the choice comes back through onActivityResult, which fetches tests again.
 */
package co.valmera.app.ui.student.dashboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.student.dashboard.StudentBatchTest
import co.valmera.app.data.model.student.dashboard.StudentDashboard
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity as SelectSingleItemActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.CommonUtils
import co.valmera.app.databinding.FragmentStudentDashboardBinding
import co.valmera.app.ui.custom.charts.DashboardPerformanceChart
import androidx.core.view.ViewCompat
import javax.inject.Inject

/**
 * A simple [Fragment] subclass.
 * Use the [StudentDashboardFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class StudentDashboardFragment : BaseFragment(), StudentDashboardView {

    /**
     * Assigned in onCreateView; being lateinit, any use before that throws.
     */
    lateinit var binding: FragmentStudentDashboardBinding

    /**
     * Injected in setupView, attached there and detached in onDestroy, so calls before setupView
     * fail.
     */
    @Inject
    lateinit var presenter: DashboardPresenter<StudentDashboardView>

    /**
     * Cleared and refilled on every dashboard load, and handed whole to the selection screen.
     */
    private var batches: ArrayList<BatchBaseModel> = arrayListOf()
    /**
     * Stays null until the first dashboard load picks the first batch or the selector returns one.
     * It is never reset, so a reload keeps the current choice.
     */
    private var selectedBatch: BatchBaseModel? = null
    private var adapter: StudentTestsAdapter? = null
    private var sortPopupMenu: PopupMenu? = null

    private var performanceChart: DashboardPerformanceChart? = null

    /**
     * Both lists stay null until setupSortMenu creates them; before that, splitTests adds nothing.
     */
    private var onlineTests: ArrayList<StudentBatchTest>? = null
    private var offlineTests: ArrayList<StudentBatchTest>? = null

    companion object {
        /**
         * The arguments are empty, so TO_PERFORM_API_WORK reads false and setUp does not load on
         * its own.
         */
        fun newInstance(): StudentDashboardFragment {
            val args = Bundle()
            val fragment = StudentDashboardFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.let {
            toPerformApiWork = it.getBoolean("TO_PERFORM_API_WORK", false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentStudentDashboardBinding.inflate(inflater, container, false)
        setupView(binding.root)
        return binding.root
    }

    /**
     * Injection must come before attachView, since presenter is lateinit until inject runs.
     */
    fun setupView(view: View?) {
        getActivityComponent().inject(this)
        presenter.attachView(this)
        setRootView(view as ViewGroup)
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    override fun showProgress() {
        showLoading()
        binding.swipeRefresh.isRefreshing = true
    }

    override fun hideProgress() {
        hideLoading()
        binding.swipeRefresh.isRefreshing = false
    }

    /**
     * True only while the swipe spinner is not showing.
     */
    override fun canRefresh(): Boolean {
        return if (binding.swipeRefresh != null) {
            !binding.swipeRefresh.isRefreshing
        } else false
    }

    override fun onReload() {
        loadData()
        setDataLoaded(true)
    }

    override fun setUp(view: View) {
        ViewCompat.setNestedScrollingEnabled(binding.rvTests, false)
        ViewCompat.setNestedScrollingEnabled(binding.noDataView, false)
        ViewCompat.setNestedScrollingEnabled(binding.chartContainer, false)
        ViewCompat.setNestedScrollingEnabled(binding.batchContainer, false)
        ViewCompat.setNestedScrollingEnabled(binding.lcPerformance, false)

        // Starts empty and is filled later through updateAdapterList or onTestsLoaded.
        adapter = StudentTestsAdapter(arrayListOf(), activity, presenter)
        binding.rvTests.layoutManager = LinearLayoutManager(activity)
        binding.rvTests.adapter = adapter

        // The layout has already turned its spinner on when it calls this, so canRefresh is false
        // here and the load runs.
        binding.swipeRefresh.setOnRefreshListener {
            if (!canRefresh()) {
                loadData()
            }
        }

        // This must run before any tests arrive, because it creates the two lists that splitTests
        // fills.
        setupSortMenu()
        bindClickListeners()

        arguments?.let {
            toPerformApiWork = it.getBoolean("TO_PERFORM_API_WORK", false)
        }
        // Shown on its own (not as a home's tab, which loads it when selected), it loads at once.
        if (toPerformApiWork) loadData()
    }

    /**
     * A null dashboard sets the count text to null and leaves the batch list empty, so
     * updateBatchHeader only fetches if a batch was already chosen.
     */
    override fun onDashboardLoaded(dashboard: StudentDashboard?) {
        binding.tvTotalTests.text = dashboard?.let { CommonUtils.getNumberFormat().format(it.totalTests) }
        batches.clear()
        dashboard?.batchList?.let { batches.addAll(it) }

        updateBatchHeader()
    }

    /**
     * Both lists are cleared first so repeated loads do not pile up tests. A null or empty result
     * clears the chart, empties the list and shows the no-data view.
     */
    override fun onTestsLoaded(tests: ArrayList<StudentBatchTest>?) {
        offlineTests?.clear()
        onlineTests?.clear()

        if (tests != null && tests.size > 0) {
            splitTests(tests)
            updateChart()
            updateAdapterList()
        } else {
            binding.lcPerformance.clear()
            adapter?.updateItems(ArrayList())
            binding.noDataView.visibility = View.VISIBLE
        }
    }

    /**
     * The offline sort is the default until the user chooses another.
     */
    fun setupSortMenu() {
        if (offlineTests == null)
            offlineTests = arrayListOf()

        if (onlineTests == null)
            onlineTests = arrayListOf()

        binding.tvSortBy.setText(R.string.sort_by_offline)
        sortPopupMenu = PopupMenu(activity, binding.sortContainer)
        sortPopupMenu?.menuInflater?.inflate(R.menu.menu_test_sort, sortPopupMenu?.menu)
        sortPopupMenu?.setOnMenuItemClickListener {
            return@setOnMenuItemClickListener when (it.itemId) {
                R.id.sort_option_offline -> {
                    // Picking the option already shown returns true without redrawing anything.
                    if (binding.tvSortBy.text == getString(R.string.sort_by_offline)) true
                    else {
                        binding.tvSortBy.setText(R.string.sort_by_offline)
                        updateChart()
                        updateAdapterList()
                        true
                    }
                }
                R.id.sort_option_online -> {
                    if (binding.tvSortBy.text == getString(R.string.sort_by_online)) true
                    else {
                        binding.tvSortBy.setText(R.string.sort_by_online)
                        updateChart()
                        updateAdapterList()
                        true
                    }
                }
                else -> false
            }
        }
    }

    fun bindClickListeners() {
        binding.sortContainer.setOnClickListener { showSortMenu() }
        binding.batchContainer.setOnClickListener { openBatchSelector() }
    }

    /**
     * Any testType other than the Offline value goes to the online list, including unknown types.
     */
    fun splitTests(tests: ArrayList<StudentBatchTest>) {
        for (test in tests) {
            if (test.testType == AppConstants.TestMode.Offline.value) {
                this.offlineTests?.add(test)
            } else this.onlineTests?.add(test)
        }
    }

    /**
     * If the label matches neither string, the adapter keeps its items. A null adapter gives a
     * null itemCount, which is not 0, so the no-data view is hidden.
     */
    fun updateAdapterList() {
        if (binding.tvSortBy.text == getString(R.string.sort_by_online))
            adapter?.updateItems(onlineTests)
        else if (binding.tvSortBy.text == getString(R.string.sort_by_offline))
            adapter?.updateItems(offlineTests)
        binding.noDataView.visibility = if (adapter?.itemCount == 0) View.VISIBLE else View.GONE
    }

    /**
     * The chart wrapper is created on the first call and reused afterwards.
     */
    fun updateChart() {
        if (performanceChart == null) {
            performanceChart = DashboardPerformanceChart(requireContext(), binding.lcPerformance)
        }

        if (binding.tvSortBy.text == getString(R.string.sort_by_online)) {
            if (onlineTests?.isNotEmpty() == true)
                performanceChart?.setTests(onlineTests)
            else performanceChart?.clear()
        } else if (binding.tvSortBy.text == getString(R.string.sort_by_offline)) {
            // Without an offline list the chart is left as it is
            offlineTests?.let {
                if (it.isNotEmpty())
                    performanceChart?.setTests(offlineTests)
                else performanceChart?.clear()
            }
        }
    }

    /**
     * With no chosen batch and an empty list, this returns without touching the header or fetching
     * tests.
     */
    fun updateBatchHeader() {
        if (selectedBatch == null) {
            if (batches.size > 0)
                selectedBatch = batches[0]
            else return
        }

        binding.tvBatchName.text = selectedBatch?.name
        presenter.fetchBatchTests(selectedBatch?.batchCode)
    }

    fun showSortMenu() {
        sortPopupMenu?.show()
    }

    /**
     * Does nothing without batches; request code 123 is the one onActivityResult checks for.
     */
    fun openBatchSelector() {
        if (batches.size <= 0) return

        val intent = Intent(activity, SelectSingleItemActivity::class.java)
        intent.putParcelableArrayListExtra("param_selectable_list", batches)
        if (selectedBatch != null) {
            intent.putExtra("param_selected_item", selectedBatch)
        }
        startActivityForResult(intent, 123)
    }

    /**
     * The dashboard is fetched when online, or offline once data was loaded before; otherwise the
     * spinner is simply stopped.
     */
    override fun loadData() {
        if (presenter.isNetworkConnected()) {
            presenter.fetchDashboard()
        } else if (presenter.isDataLoaded()) {
            presenter.fetchDashboard()
        } else {
            binding.swipeRefresh.isRefreshing = false
        }
    }

    /**
     * A result without the extra sets selectedBatch to null, and fetchBatchTests then gets a null
     * code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            selectedBatch = data?.getParcelableExtra("param_selected_item")
            binding.tvBatchName.text = selectedBatch?.name
            presenter.fetchBatchTests(selectedBatch?.batchCode)
        }
    }
}
