/*
 * Pages a batch's tests from the data manager into two lists, the unfiltered one and the current
 * search's matches, and publishes each load through LiveData. Every load goes through fetch, which
 * shares one page counter, one hasMore flag and one loading flag between listing and searching, so
 * a new list or search restarts from page 1. A fresh unfiltered load also publishes the
 * performance summary. Starting a test is a separate request with its own LiveData.
 */
package co.valmera.app.ui.tutor.batchdetails.tests

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.disposables.CompositeDisposable
import rebus.permissionutils.PermissionEnum
import javax.inject.Inject

/**
 * A batch's tests tab: the list page by page, a search over it, and the link a student's attempt opens. The full
 * list is kept apart from a search's matches, so clearing the search shows it again without a reload.
 */
class BatchDetailsTestsViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    private val tests = ArrayList<TestListUiModel>()
    private val matches = ArrayList<TestListUiModel>()
    private var query: String? = null
    private var page = 1
    private var hasMore = true
    private var loading = false

    private val testsState = MutableLiveData<Resource<TestsLoadedState>>()
    private val performanceState = MutableLiveData<Resource<TestsPerformanceState>>()
    private val linkState = MutableLiveData<Resource<TestLinkState>>()

    fun testsState(): LiveData<Resource<TestsLoadedState>> = testsState
    fun performanceState(): LiveData<Resource<TestsPerformanceState>> = performanceState
    fun linkState(): LiveData<Resource<TestLinkState>> = linkState

    /** The whole list as last loaded. */
    fun testList(): List<TestListUiModel> = tests

    fun loadTests(batchCode: String?) {
        query = null
        fetch(batchCode, null, true) { false }
    }

    fun searchTests(batchCode: String?, text: String) {
        query = text
        // A newer search or clearSearchQuery changes query, so this answer is then dropped.
        fetch(batchCode, text, true) { query != text }
    }

    fun clearSearchQuery() {
        query = null
    }

    /** The next page of what is shown; a result that [isStale] says is out of date (the search changed) is dropped. */
    fun loadMoreTests(batchCode: String?, text: String?, isStale: () -> Boolean) {
        // While a load is in flight, or once a short page has shown the end, further requests for
        // more are ignored.
        if (loading || !hasMore) return
        fetch(batchCode, text, false, isStale)
    }

    private fun fetch(batchCode: String?, text: String?, reset: Boolean, isStale: () -> Boolean) {
        loading = true
        // A reset asks for page 1; otherwise it asks for the page after the last one loaded.
        val requested = if (reset) 1 else page
        testsState.value = Resource.loading()
        compositeDisposable.add(dataManager.getBatchTests(batchCode, requested, text)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                loading = false
                // A stale answer still ends the loading state with an empty success, but leaves
                // the lists and paging untouched.
                if (isStale()) {
                    testsState.value = Resource.success(null)
                    return@subscribe
                }
                val data = response.data
                val rows = data.tests.orEmpty().map { TestListUiModel(it) }
                page = requested + 1
                // A full page of 20 means more may follow. For example, 20 rows from page 2 sets
                // page to 3 and keeps hasMore, while 7 rows ends paging.
                hasMore = rows.size == PAGE_SIZE
                // text picks the list: null appends to the full list, and any other value appends
                // to the search's matches.
                val shown = if (text == null) tests else matches
                if (reset) shown.clear()
                shown.addAll(rows)
                if (text == null && reset) {
                    // Only the first unfiltered page feeds the summary, and it is handed a copy of
                    // the list.
                    performanceState.value = Resource.success(
                        TestsPerformanceState(ArrayList(tests), data.totalTests, data.scoreboardSummary, data.footerCard))
                }
                // The observer gets a copy, so later appends do not change a list it already
                // holds.
                testsState.value = Resource.success(TestsLoadedState(null, text != null, ArrayList(shown)))
            }, {
                loading = false
                // A failure clears loading, so a later request may retry the same page, because
                // page was not advanced.
                testsState.value = Resource.error(it)
            }))
    }

    /** Asks where the test opens for this student; the answer comes through linkState. */
    fun startTest(test: TestBaseModel) {
        linkState.value = Resource.loading()
        compositeDisposable.add(dataManager.getTestLink(test.batchTestId)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ linkState.value = Resource.success(TestLinkState(it.data, test)) }, { linkState.value = Resource.error(it) }))
    }

    fun isOwner(ownerId: Int): Boolean = ownerId == dataManager.getUserId()

    fun helpVideos(): ArrayList<HelpVideoData>? = getHelpVideos()

    fun organizationDetails(): OrganizationDetails = getOrganizationDetails() ?: OrganizationDetails()

    fun permissionRequests(vararg permissions: String): Array<PermissionEnum> = getPermissionArray(*permissions)

    fun userProfile(): DataManager = dataManager

    companion object {
        const val PAGE_SIZE = 20
    }
}
