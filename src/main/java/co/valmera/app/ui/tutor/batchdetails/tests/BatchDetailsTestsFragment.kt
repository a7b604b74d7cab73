/*
 * Shows a batch's tests as a searchable, paged list with pull-to-refresh, and routes taps to the
 * screen that fits the user's role and the test's mode. Setup wires views to the view model and an
 * app-wide event bus; three LiveData streams then deliver list, performance and test-link results
 * back into the adapter and layout. Two swipe layouts take turns, one for an empty batch and one
 * for a filled list, and the loading spinner follows whichever is enabled. Every child screen is
 * opened for a result, and most results come back through onActivityResult to reset the search and
 * reload the tests. The host activity must implement FragmentInteractionListener.
 */
package co.valmera.app.ui.tutor.batchdetails.tests

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.common.appSharability.AppSharingListener
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.peerchallenge.FooterCard
import co.valmera.app.data.model.peerchallenge.ScoreBoardCard
import co.valmera.app.data.model.peerchallenge.ScoreBoardSummary
import co.valmera.app.data.model.student.TestLinkModel
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.student.cms.instructions.InstructionsActivity
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import co.valmera.app.ui.student.peerchallenge.PeerChallengeWebViewActivity
import co.valmera.app.ui.student.testdetails.StudentTestPerformanceActivity
import co.valmera.app.ui.student.testdetails.givetest.WebTestActivity
import co.valmera.app.ui.tutor.createtest.CreateTestActivity
import co.valmera.app.ui.tutor.testdetails.TestPerformanceActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.ImageUtils
import com.google.android.material.appbar.AppBarLayout
import co.valmera.app.databinding.BatchDetailsTestsBinding
import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog
import co.valmera.app.events.BatchCodeEvent
import co.valmera.app.events.BatchRefreshEvent
import co.valmera.app.utils.extensions.hide
import co.valmera.app.utils.ViewUtils.isTrue
import co.valmera.app.utils.extensions.show
import co.valmera.app.utils.extensions.toVisibility
import co.valmera.app.utils.DeeplinkNavigator
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.common.appSharability.AppSharingDialog
import androidx.core.content.ContextCompat
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Implements the app bar offset listener to gate pull-to-refresh, the adapter's TestsViewContract
 * callbacks, and the sharing-dialog listener used after a test is created.
 */
class BatchDetailsTestsFragment : BaseFragment(), AppBarLayout.OnOffsetChangedListener,
    TestsViewContract, AppSharingListener {

    // region Properties
    private lateinit var binding: BatchDetailsTestsBinding
    /**
     * Batch whose batchCode drives every load and search; when it is null, loads, searches and
     * paging are skipped.
     */
    private var batch: BatchBaseModel? = null
    /**
     * Co-owner rights; a non-owner's permission checks for tests and for student management read
     * them here.
     */
    private var coownerSettings: BatchCoownerSettings? = null
    /**
     * First help video of the ASSIGN_TEST type, picked in setupHelpVideo and opened on card click.
     */
    private var helpVideo: HelpVideoData? = null
    /**
     * The host activity, set in onAttach and cleared in onDestroy.
     */
    private var listener: FragmentInteractionListener? = null
    /**
     * Created in setUp, so calls made before that find it null and do nothing.
     */
    private var adapter: TestsListAdapter? = null
    /**
     * Event bus subscription, replaced on each subscribeRxBus call and disposed in onDestroy.
     */
    private var subscription: Disposable? = null

    /**
     * Set when a non-blank query is sent, and cleared by onTestsLoaded when it scrolls the list to
     * the top.
     */
    private var scrollToTopPending: Boolean = false
    /**
     * Set by resetSearch so that the blank-query change caused by clearing the text skips
     * resubmitting the list and scrolling; the blank-query branch clears it again.
     */
    private var searchReset: Boolean = false

    /**
     * Created in onCreateView; setUp and every observer read it.
     */
    private lateinit var viewModel: BatchDetailsTestsViewModel
    // endregion

    // region Companion Object
    companion object {
        /**
         * The two argument keys must match the ones setUp reads back.
         */
        fun newInstance(
            batch: BatchBaseModel?,
            coownerSettings: BatchCoownerSettings?
        ): BatchDetailsTestsFragment {
            val args = Bundle().apply {
                putParcelable("param_batch_details", batch)
                putParcelable("param_coowner_settings", coownerSettings)
            }
            return BatchDetailsTestsFragment().apply { arguments = args }
        }
    }
    // endregion

    // region Fragment Lifecycle
    override fun setUp(view: View) {
        // Arguments win over any earlier setBatch or setCoownerSettings call, because setUp
        // overwrites both fields.
        batch = arguments?.getParcelable("param_batch_details")
        coownerSettings = arguments?.getParcelable("param_coowner_settings")

        with(binding) {
            // Only tutors get the create-test action in the empty state and the add-test button.
            layoutEmptyState.llCreateTest.visibility = viewModel.isTutor().toVisibility()

            setFilterVisibility(viewModel.isTutor())

            setupHelpVideo()

            // The adapter starts from the view model's current list, so a recreated view shows
            // cached tests before any reload.
            adapter = TestsListAdapter(
                viewModel.testList() as MutableList<TestListUiModel>,
                this@BatchDetailsTestsFragment
            )

            rvTests.apply {
                layoutManager = LinearLayoutManager(activity)
                this.adapter = this@BatchDetailsTestsFragment.adapter

                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)

                        // Fires once scrolling stops at the very bottom, where the list cannot
                        // move further down.
                        if (!recyclerView.canScrollVertically(1)
                            && newState == RecyclerView.SCROLL_STATE_IDLE
                        ) {
                            // The lambda handed to loadMoreTests compares this snapshot with the
                            // search state at the time it is called, so it reports whether a
                            // search started or ended in between.
                            val wasSearching = isSearching
                            batch?.let {
                                viewModel.loadMoreTests(it.batchCode, getTrimmedSearchQuery()) {
                                    isSearching != wasSearching
                                }
                            }
                        }
                    }
                })
            }

            setupSearch()
            // Pull-to-refresh on the empty layout clears the search first and then reloads, while
            // the list layout's refresh keeps the current query.
            swipeRefreshNoTests.setOnRefreshListener {
                onTestsRefresh()
            }

            swipeRefreshTests.setOnRefreshListener { onBatchSwipeRefresh() }

            // Observers and the bus subscription are attached last, after the adapter exists,
            // because their callbacks submit lists to it.
            subscribeRxBus()
            observeViewModel()

            layoutSearch.ivSearch.setOnClickListener { onSearchExpandClick() }
            // Both buttons go through showAddStudentsDialog, which picks between creating a test
            // and asking for students.
            btnAddTest.setOnClickListener { onAddStudentsClick() }
            layoutEmptyState.btnCreateTest.setOnClickListener { onAddStudentsClick() }
        }
    }
    // endregion

    // region Injection
    fun setupInjection(v: View) {
        // Runs before onCreateView builds the view model, which reads viewModelFactory.
        activityComponent.inject(this)
        attachViewGroup(v as ViewGroup)
    }
    // endregion

    // region FragmentInteractionListener
    interface FragmentInteractionListener {
        fun canEditBatch(): Boolean
        fun openAddStudents()
    }
    // endregion

    // region OnOffsetChangedListener
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // Pull-to-refresh is only possible while the app bar is fully expanded (offset 0), so
        // pulling down in a collapsed bar scrolls instead of refreshing.
        binding.swipeRefreshTests.isEnabled = verticalOffset == 0
    }
    // endregion

    // region TestsViewContract
    override val organizationDetails: OrganizationDetails
        get() = viewModel.organizationDetails()

    override fun getPermissionRequests(vararg permissions: String) =
        viewModel.permissionRequests(*permissions)

    /**
     * A tutor who can edit the batch is always handled here and returns early; any other user,
     * tutors who cannot edit included, falls through to the student rules below.
     */
    override fun onTestClick(test: TestBaseModel) {
        if (viewModel.isTutor()) {
            listener?.let {
                if (it.canEditBatch()) {
                    if (hasTestPermission()) {
                        openTestPerformance(test, true)
                    } else {
                        showError(R.string.faculty_access_error)
                    }
                    return
                }
            }
        }

        when {
            // A testDateType of 2 opens the student performance screen as not ongoing, whatever
            // the test mode; for online or practice tests it opens as ongoing, and only once the
            // test has been attempted.
            test.testDateType == 2 ->
                openStudentTestPerformance(test, false)
            test.testType == AppConstants.TestMode.Online.value ||
                    test.testType == AppConstants.TestMode.Practice.value ->
                if (isTrue(test.isAttempted)) {
                    openStudentTestPerformance(test, true)
                }
        }
    }

    /**
     * Only online and practice tests can be attempted; other modes do nothing, and non-students
     * get a message instead.
     */
    override fun onTestAttempt(test: TestBaseModel) {
        if (test.testType == AppConstants.TestMode.Online.value ||
            test.testType == AppConstants.TestMode.Practice.value
        ) {
            if (viewModel.isStudent()) {
                if (test.attemptDeeplink != null &&
                    isTrue(test.peerEnabledForOrg)
                ) {
                    // A {hash} placeholder in the link is replaced with the user's hash, so
                    // ".../x?u={hash}" with hash "ab12" becomes ".../x?u=ab12"; if the user has no
                    // hash, the whole deeplink becomes null.
                    val deeplink = test.attemptDeeplink?.paramOne
                        ?.let {
                            if (it.contains("{hash}")) {
                                it.replace("{hash}",
                                    viewModel.userProfile().getUserHash() ?: return@let null)
                            } else {
                                it
                            }
                        }

                    Intent(requireContext(), PeerChallengeWebViewActivity::class.java).apply {
                        putExtra("PARAM_URL", deeplink)
                        putExtra("PARAM_TEST_NAME", test.testName)
                        putExtra("PARAM_TITLE", batch?.name)
                        // Request code 1231 makes onActivityResult reload the tests when the
                        // challenge screen closes.
                        startActivityForResult(this, 1231)
                    }
                } else {
                    // Without a peer deeplink the view model fetches the test link, and
                    // onLinkState opens the matching screen.
                    viewModel.startTest(test)
                }
            } else {
                showMessage(getString(R.string.only_students_can_give_test))
            }
        }
    }

    override val isPeerChallengeEnabled: Boolean
        get() = viewModel.isStudent()

    fun setLoading(status: Boolean) {
        binding.swipeRefreshTests.isRefreshing = status
    }

    override fun isAnyRefreshing(): Boolean {
        return if (binding.swipeRefreshNoTests.isEnabled) {
            !binding.swipeRefreshNoTests.isRefreshing
        } else {
            !binding.swipeRefreshTests.isRefreshing
        }
    }

    /**
     * Opening the screen loads the first page and marks the data as loaded.
     */
    override fun onScreenOpened() = refreshBatchTests()

    override fun refreshBatchTests() {
        batch?.let {
            viewModel.loadTests(it.batchCode)
            setDataLoaded(true)
        }
    }
    // endregion

    // region Public Methods
    fun setBatch(batch: BatchBaseModel?) {
        this.batch = batch
    }

    fun setCoownerSettings(coownerSettings: BatchCoownerSettings?) {
        this.coownerSettings = coownerSettings
    }

    /**
     * Clears the search before reloading, so the reloaded list is the full, unfiltered one.
     */
    fun refreshTests() {
        resetSearch()
        batch?.batchCode?.let {
            viewModel.loadTests(it)
        }
    }

    fun scrollToTop() = binding.rvTests.scrollToPosition(0)

    /**
     * Setting the flag first matters: setQuery with an empty string raises a query-change event,
     * and the flag tells that handler not to resubmit or scroll.
     */
    fun resetSearch() {
        searchReset = true
        binding.layoutSearch.searchView.setQuery("", false)
        binding.layoutSearch.searchView.clearFocus()
        binding.layoutSearch.searchView.isIconified = true
    }
    // endregion

    // region onActivityResult
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Codes 777, 102, 101 and 1231 belong to the performance, student performance,
            // instructions or CMS, and peer challenge screens; these reload whatever the result
            // code.
            777,
            102,
            101,
            1231 ->
                refreshTests()

            // Code 434 comes from CreateTestActivity; on success it may return sharing data, which
            // is shown in a dialog before the list reloads.
            434 -> if (resultCode == Activity.RESULT_OK) {
                val test = data?.getParcelableExtra<TestBaseModel>(
                    "param_test"
                ) as? TestBaseModel?

                val shareabilityData = data
                    ?.getParcelableExtra<AppSharingData>(
                        "PARAM_SHAREABILITY_DATA"
                    )
                shareabilityData?.let {
                    AppSharingDialog.newInstance(
                        requireActivity(),
                        it,
                        this
                    ).show()
                }

                refreshTests()
            }

            // Code 1324 comes from WebTestActivity and reloads only on RESULT_OK.
            1324 -> if (resultCode == Activity.RESULT_OK) {
                refreshTests()
            }
        }
    }
    // endregion

    // region onAttach
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the listener; otherwise attaching fails at once with a
        // RuntimeException.
        if (context is FragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(
                "$context must implement OnFragmentInteractionListener"
            )
        }
    }
    // endregion

    // region onCreateView
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = BatchDetailsTestsBinding.inflate(inflater, container, false)
        val view = binding.root
        // Injection runs before the ViewModelProvider line, which reads viewModelFactory.
        setupInjection(view)
        viewModel = ViewModelProvider(this, viewModelFactory).get(BatchDetailsTestsViewModel::class.java)
        return view
    }
    // endregion

    // region onDestroy
    override fun onDestroy() {
        // Disposes the bus subscription so events stop reaching this fragment after it is
        // destroyed.
        if (subscription?.isDisposed == false) subscription?.dispose()
        listener = null
        super.onDestroy()
    }
    // endregion

    // region Private - Setup
    private fun setupHelpVideo() {
        // With no help videos at all, the method returns early and leaves the card and its click
        // listener untouched.
        val helpVideos = viewModel.helpVideos() ?: return
        helpVideos.firstOrNull {
            it?.type == AppConstants.TutorPermission.ASSIGN_TEST.value
        }?.let { helpVideo = it }

        with(binding.llHelpVideos) {
            // Needs both a matching video and a tutor; a student never sees the card.
            val shouldShow = helpVideo != null && viewModel.isTutor()
            if (shouldShow) {
                cvHelpVideosParent.show()
                tvHelpText.text = helpVideo?.buttonText
            } else {
                cvHelpVideosParent.hide()
            }

            cvHelpVideosParent.setOnClickListener { onHelpVideoClick() }
        }
    }

    private fun setupSearch() {
        binding.layoutSearch.searchView.run {
            // Paints the SearchView's internal search_plate white.
            findViewById<View>(R.id.search_plate)
                .setBackgroundColor(this@BatchDetailsTestsFragment.resources.getColor(R.color.white))

            setOnSearchClickListener {
                onSearchOpenClick()
            }

            setOnCloseListener { onSearchCloseClick() }

            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning false leaves submit to the SearchView's default handling; searching is
                // driven only by text changes.
                override fun onQueryTextSubmit(query: String) = false

                // Any non-blank text starts a server search on every keystroke; blank text,
                // including text made only of spaces, clears the query and restores the cached
                // list.
                override fun onQueryTextChange(newText: String) = if (!isBlankQuery(newText)) {
                    scrollToTopPending = true
                    batch?.let {
                        viewModel.searchTests(it.batchCode, newText)
                    }
                    true
                } else {
                    viewModel.clearSearchQuery()
                    if (!searchReset) {
                        adapter?.submitList(viewModel.testList())
                        scrollToTop()
                    } else {
                        searchReset = false
                    }

                    // After clearing, the layout follows the adapter's count: zero shows the
                    // no-tests view, anything else shows the header and list area.
                    if (adapter?.itemCount == 0) {
                        binding.clHeader.hide()
                        binding.llNoTests.show()
                        setFilterVisibility(viewModel.isTutor())
                    } else {
                        binding.llUpperData.show()
                        binding.clHeader.show()
                        binding.llNoTests.hide()
                    }

                    true
                }
            })
        }
    }

    /**
     * Any earlier subscription is disposed first, so calling this again does not deliver each
     * event twice.
     */
    private fun subscribeRxBus() {
        subscription?.dispose()
        subscription = CompositeDisposable()
        subscription = (requireActivity().applicationContext as ValmeraApplication).getEventBus()
            .toObservable()
            .subscribe(::onRxEvent)
    }
    // endregion

    // region Private - ViewModel Observers
    private fun observeViewModel() {
        // Each stream is observed with the fragment as lifecycle owner, so updates stop once it is
        // destroyed.
        viewModel.apply {
            testsState().observe(
                this@BatchDetailsTestsFragment, ::onTestListState
            )

            performanceState().observe(
                this@BatchDetailsTestsFragment, ::onPerformanceState
            )

            linkState().observe(
                this@BatchDetailsTestsFragment, ::onLinkState
            )
        }
    }

    private fun onTestListState(state: Resource<TestsLoadedState>) {
        when (state.status) {
            // Only the list layout's spinner is toggled here, unlike showLoading, which picks the
            // enabled layout.
            ResourceStatus.LOADING -> setLoading(true)
            ResourceStatus.ERROR -> setLoading(false)
            ResourceStatus.SUCCESS -> {
                setLoading(false)
                state.data?.let {
                    onTestsLoaded(it.error, it.isSearch, it.list)
                }
            }

            else -> { }
        }
    }

    /**
     * With no error the list is submitted and the upper area shown; with an error, the list is
     * submitted only for search results, any pending scroll runs, and the empty or non-empty
     * layout is chosen from the list's size.
     */
    private fun onTestsLoaded(error: String?, isSearch: Boolean, list: List<TestListUiModel>) {
        if (error.isNullOrEmpty()) {
            adapter?.submitList(list)
            binding.llUpperData.show()
        } else {
            if (isSearch) {
                adapter?.submitList(list)
            }

            if (scrollToTopPending) {
                scrollToTopPending = false
                scrollToTop()
            }

            if (list.isEmpty()) {
                setFilterVisibility(false)
                binding.llNoTests.show()
                binding.clHeader.hide()
            } else {
                binding.llUpperData.hide()
                binding.llNoTests.hide()
                binding.clHeader.show()
            }
        }
    }

    private fun onPerformanceState(state: Resource<TestsPerformanceState>) {
        when (state.status) {
            ResourceStatus.LOADING -> showLoading()
            ResourceStatus.ERROR -> hideLoading()
            ResourceStatus.SUCCESS -> {
                hideLoading()
                state.data?.let {
                    onTestsUpdated(
                        it.items, it.totalTests, it.scoreboardSummary, it.footerCard
                    )
                }
            }
            else -> { }
        }
    }

    /**
     * Submits the list, jumps to the top, swaps the empty and list layouts by size, and then binds
     * the student scoreboard.
     */
    fun onTestsUpdated(
        testList: List<TestListUiModel>,
        totalTests: Int,
        scoreboardSummary: ScoreBoardSummary?,
        footerCard: FooterCard?
    ) {
        adapter?.submitList(testList)
        scrollToTop()
        updateEmptyState(testList.size)
        bindScoreboard(scoreboardSummary, footerCard)
    }

    private fun onLinkState(state: Resource<TestLinkState>) {
        when (state.status) {
            ResourceStatus.LOADING -> showLoading()
            ResourceStatus.ERROR -> hideLoading()
            ResourceStatus.SUCCESS -> {
                hideLoading()
                state.data?.let {
                    // The link and its test go to openTestLink, which chooses the screen.
                    openTestLink(it.testLink, it.test)
                }
            }

            else -> Unit
        }
    }
    // endregion

    // region Private - UI Updates
    private fun updateEmptyState(count: Int) {
        // Exactly one swipe layout is enabled on each branch; showLoading relies on that to pick
        // where the spinner appears.
        if (count > 0) {
            binding.clHeader.show()
            binding.llNoTests.hide()
            binding.rlTestsPresent.show()
            binding.swipeRefreshNoTests.isEnabled = false
            binding.swipeRefreshTests.isEnabled = true
        } else {
            binding.llNoTests.show()
            setFilterVisibility(viewModel.isTutor())
            binding.swipeRefreshNoTests.isEnabled = true
            binding.swipeRefreshTests.isEnabled = false
            binding.rlTestsPresent.hide()
        }
    }

    private fun bindScoreboard(summary: ScoreBoardSummary?, card: FooterCard?) {
        // Only students get the challenge scoreboard and the win card; for other roles this method
        // changes nothing.
        if (viewModel.isStudent()) {
            if (summary != null) {
                binding.tvChallenges.show()
                binding.llChallenges.layoutChallenges.show()
                binding.tvChallenges.text = summary.title
                // With a summary but no scoreboard card, the title is shown but the card's views
                // keep their earlier content.
                summary.scoreboardCard?.let { scoreboardCard ->
                    ImageUtils.loadImage(
                        binding.llChallenges.ivRank, scoreboardCard.info?.icon,
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_rank)
                    )
                    binding.llChallenges.tvRankSubHeading.text = scoreboardCard.info?.subHeading
                    binding.llChallenges.tvRankHeading.text = scoreboardCard.info?.heading

                    ImageUtils.loadImage(
                        binding.llChallenges.ivPriceCut, scoreboardCard.info2?.icon,
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_price_cut)
                    )
                    binding.llChallenges.tvPriceCutSubHeading.text = scoreboardCard.info2?.subHeading
                    binding.llChallenges.tvPriceCutHeading.text = scoreboardCard.info2?.heading

                    ImageUtils.loadImage(binding.llChallenges.ivBackground, scoreboardCard.backgroundUrl)

                    binding.llChallenges.tvCta.text = scoreboardCard.cta?.text
                    ImageUtils.setTextColor(
                        binding.llChallenges.tvCta,
                        scoreboardCard.cta?.textColor,
                        "#009AE0"
                    )
                    binding.llChallenges.tvCta.setOnClickListener { onScoreboardClick(scoreboardCard) }

                    // The footer row is shown only when the card has a footer, and its click opens
                    // the footer's deeplink.
                    if (scoreboardCard.footer != null) {
                        binding.llChallenges.rlWinPoints.show()
                        ImageUtils.loadImage(
                            binding.llChallenges.ivFooterLeft,
                            scoreboardCard.footer?.leftIcon,
                            ContextCompat.getDrawable(requireContext(), R.drawable.ic_flag_circle)
                        )
                        ImageUtils.loadImage(
                            binding.llChallenges.ivFooterRight,
                            scoreboardCard.footer?.rightIcon,
                            ContextCompat.getDrawable(requireContext(), R.drawable.ic_navigate_next_black)
                        )
                        binding.llChallenges.tvFooter.text = scoreboardCard.footer?.text
                        ImageUtils.setTextColor(
                            binding.llChallenges.tvFooter,
                            scoreboardCard.footer?.textColor,
                            "#000000"
                        )
                        binding.llChallenges.rlWinPoints.setOnClickListener { onFooterClick(scoreboardCard) }
                    } else {
                        binding.llChallenges.rlWinPoints.hide()
                    }
                }
            } else {
                binding.tvChallenges.hide()
                binding.llChallenges.layoutChallenges.hide()
            }

            // The win card is bound apart from the summary, so it can show even when the summary
            // is null.
            if (card != null) {
                binding.llWinCard.llWinPoints.show()
                ImageUtils.loadImage(
                    binding.llWinCard.ivWinLeft, card.leftIcon,
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_navigate_next_black)
                )
                binding.llWinCard.tvWinPoints.text = card.text
                ImageUtils.setTextColor(binding.llWinCard.tvWinPoints, card.textColor, "#000000")
                binding.llWinCard.llWinPoints.setOnClickListener { onWinCardClick(card) }
            } else {
                binding.llWinCard.llWinPoints.hide()
            }
        }
    }

    /**
     * Controls both the add-test button and the view beside it.
     */
    private fun setFilterVisibility(visible: Boolean) {
        binding.btnAddTest.visibility = visible.toVisibility()
        binding.viewAddTest.visibility = visible.toVisibility()
    }

    override fun showLoading() {
        // The spinner goes on whichever swipe layout is enabled; hideLoading clears both, so it
        // does not need to know which one was used.
        if (binding.swipeRefreshNoTests.isEnabled()) {
            binding.swipeRefreshNoTests.isRefreshing = true
        } else {
            binding.swipeRefreshTests.isRefreshing = true
        }
    }

    override fun hideLoading() {
        binding.swipeRefreshNoTests.isRefreshing = false
        binding.swipeRefreshTests.isRefreshing = false
    }
    // endregion

    // region Private - Navigation
    private fun openTestPerformance(test: TestBaseModel, isOngoing: Boolean) {
        Intent(activity, TestPerformanceActivity::class.java).apply {
            putExtra("param_test", test)
            putExtra("param_batch_details", batch)
            putExtra("param_coowner_settings", coownerSettings)
            putExtra("param_is_ongoing", isOngoing)
            // Request code 777 brings the user back to a reloaded list.
            startActivityForResult(this, 777)
        }
    }

    private fun openStudentTestPerformance(test: TestBaseModel, isOngoing: Boolean) {
        Intent(activity, StudentTestPerformanceActivity::class.java).apply {
            putExtra("param_test", test)
            putExtra("param_batch_details", batch)
            // The ongoing flag uses the key StudentTestPerformanceActivity provides, not a literal
            // string.
            putExtra(StudentTestPerformanceActivity.getOngoingParamKey(), isOngoing)
            startActivityForResult(this, 102)
        }
    }

    private fun openTestLink(testLink: TestLinkModel.TestLink?, test: TestBaseModel?) {
        // ProProfs links open in WebTestActivity (code 1324); any other link, a null one included,
        // goes to instructions or the CMS web view (code 101).
        if (testLink != null && testLink.onlineTestType == AppConstants.TestSource.PRO_PROFS.value) {
            Intent(activity, WebTestActivity::class.java)
                .putExtra("PARAM_TEST", test)
                .putExtra("PARAM_URL", testLink.url)
                .also { startActivityForResult(it, 1324) }
        } else if (testLink?.isNative == null || testLink.isNative == AppConstants.TriState.YES.value) {
            // A native (CMS) test opens its instructions first.
            Intent(activity, InstructionsActivity::class.java)
                .putExtra("PARAM_TEST_ID", testLink?.testId)
                .putExtra("PARAM_CMS_ACT", testLink?.cmsAccessToken)
                .also { startActivityForResult(it, 101) }
        } else {
            // Non-native links open their URL in the CMS web view.
            Intent(activity, CMSWebviewActivity::class.java)
                .putExtra("PARAM_CMS_URL", testLink?.url)
                .also { startActivityForResult(it, 101) }
        }
    }

    /**
     * Passes "BUTTON" as the source; both the add-test button and the empty-state button call
     * this.
     */
    private fun onAddStudentsClick() = showAddStudentsDialog("BUTTON")
    // endregion

    // region Private - Dialogs
    fun showAddStudentsDialog(from: String) {
        // The dialog is built on every call but shown only when the batch has no students and the
        // user may manage students.
        val dialog = ConfirmationDialog(requireContext(), 4,
            R.drawable.ic_delete_dialog,
            getString(R.string.no_students_added),
            getString(R.string.no_students_in_batch_please_add_students),
            getString(R.string.add_students), object : ConfirmationDialog.ConfirmDialogListener {
                // Confirming hands off to the host, which opens the add-students screen.
                override fun onConfirm(type: Int) {
                    listener?.openAddStudents()
                }

                override fun onCancel(type: Int) {}
            },
            true, getString(R.string.cancel), true)

        // The map of source and batch identifiers is built inside a try, and any exception is only
        // logged.
        try {
            val map = hashMapOf<String, Any?>("from" to from)

            batch?.apply {
                map["batchId"] = batchId
                map["batchCode"] = batchCode
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }

        // Nothing happens unless the host allows editing the batch; without test permission an
        // error is shown instead.
        this@BatchDetailsTestsFragment.listener?.let {
            if (it.canEditBatch()) {
                if (hasTestPermission()) {
                    // The batch's student count picks between the create-test screen and the add-students dialog.
                    if (((batch as? BatchList)?.currentStudentsCount ?: 0) > 0) {
                        Intent(activity, CreateTestActivity::class.java).apply {
                            putExtra("param_batch_details", batch)
                            startActivityForResult(this, 434)
                        }
                    } else {
                        // Ownership or the co-owner's student-management right decides whether the
                        // user may add students; the dialog is not shown twice if it is already
                        // open.
                        val isOwner = batch?.let { item -> viewModel.isOwner(item.ownerId) } ?: false
                        if (isOwner || isTrue(coownerSettings?.studentManagementPermission)) {
                            if (!dialog.isShowing) dialog.show()
                        } else {
                            showToast(R.string.faculty_access_error)
                        }
                    }
                } else {
                    showError(R.string.faculty_access_error)
                }
            }
        }
    }
    // endregion

    // region Private - Rx Event Handler
    private fun onRxEvent(o: Any) {
        // A refresh event clears the search and reloads; both checks run, so one event could match
        // both types.
        if (o is BatchRefreshEvent) {
            refreshTests()
        }

        if (o is BatchCodeEvent) {
            // Updates the code in place so later loads and searches use the new batch code; with
            // no batch it is ignored.
            batch?.batchCode = o.batchCode
        }
    }
    // endregion

    // region Private - Click Handlers
    private fun onTestsRefresh() {
        resetSearch()
        // The reload runs only when isAnyRefreshing returns false.
        if (!isAnyRefreshing()) {
            batch?.let {
                viewModel.loadTests(it.batchCode)
            }
        }
    }

    private fun onBatchSwipeRefresh() {
        if (!isAnyRefreshing()) {
            // Without a non-blank query the full list reloads; otherwise the current query is
            // searched again.
            if (getTrimmedSearchQuery() == null) {
                batch?.let {
                    viewModel.loadTests(it.batchCode)
                }
            } else {
                batch?.let { batchBaseModel ->
                    getTrimmedSearchQuery()?.let {
                        viewModel.searchTests(batchBaseModel.batchCode, it)
                    }
                }
            }
        }
    }

    private fun onSearchExpandClick() {
        // Expands the search view only if it is collapsed, hiding the label that covers it.
        if (binding.layoutSearch.searchView.isIconified) {
            binding.layoutSearch.tvSearch.hide()
            binding.layoutSearch.searchView.isIconified = false
        }
    }

    private fun onSearchOpenClick() {
        binding.layoutSearch.tvSearch.hide()
    }

    private fun onSearchCloseClick(): Boolean {
        binding.layoutSearch.tvSearch.show()
        // Returning false lets the SearchView still perform its own close after the label is shown
        // again.
        return false
    }

    private fun onHelpVideoClick() {
        helpVideo?.let {
            DeeplinkNavigator.openHelpVideo(requireActivity(), it)
        }
    }

    private fun onScoreboardClick(card: ScoreBoardCard) {
        // Each click handler opens the deeplink only when one is set; a missing deeplink makes the
        // tap do nothing.
        if (card.cta?.deeplink != null) {
            card.cta?.deeplink?.let {
                DeeplinkNavigator.openDeeplink(requireContext(), it, null)
            }
        }
    }

    private fun onFooterClick(card: ScoreBoardCard) {
        if (card.footer?.deeplink != null) {
            card.footer?.deeplink?.let {
                DeeplinkNavigator.openDeeplink(requireContext(), it, null)
            }
        }
    }

    private fun onWinCardClick(card: FooterCard) {
        if (card.deeplink != null) {
            card.deeplink?.let {
                DeeplinkNavigator.openDeeplink(requireContext(), it, null)
            }
        }
    }
    // endregion

    // region Private Helpers
    private fun hasTestPermission(): Boolean {
        // The owner always has test permission; anyone else needs the co-owner testPermission
        // flag.
        val isOwner = batch?.let { viewModel.isOwner(it.ownerId) } ?: false
        return isOwner || isTrue(coownerSettings?.testPermission)
    }

    /**
     * Trims characters up to and including ' ' from the front, then from the back, and reports
     * whether anything is left; "  ab " keeps "ab" and gives false, while "   " and "" give true.
     */
    private fun isBlankQuery(string: String): Boolean {
        var index = 0
        var seenNonWhitespace = false
        var lastIndex = string.lastIndex

        while (index <= lastIndex) {
            // Before the first non-whitespace character is found it reads from the front; after
            // that it reads from the back.
            val char = if (seenNonWhitespace) string[lastIndex] else string[index]
            if (!seenNonWhitespace) {
                val isWhitespace = char <= ' '
                if (!isWhitespace) {
                    seenNonWhitespace = true
                } else {
                    index++
                }
            } else {
                val isWhitespace = char <= ' '
                if (!isWhitespace) {
                    break
                } else {
                    lastIndex--
                }
            }
        }

        // lastIndex + 1 is an exclusive end, so an all-whitespace string ends with index past
        // lastIndex and an empty substring.
        return string.subSequence(index, lastIndex + 1).toString().isEmpty()
    }

    /**
     * Returns the query text unchanged when it is not blank, and null for empty or whitespace-only
     * text; "  ab " comes back as "  ab " with its spaces.
     */
    private fun getTrimmedSearchQuery(): String? = binding.layoutSearch.searchView.query.let {
        it?.ifEmpty { null }
            ?.takeIf { q -> !isBlankQuery(q.toString()) }
            ?.toString()
    }

    /**
     * True whenever the search box holds non-blank text; the paging check snapshots it to tell
     * whether a search started or ended during a load.
     */
    private val isSearching: Boolean
        get() = getTrimmedSearchQuery() != null
    // endregion
}
