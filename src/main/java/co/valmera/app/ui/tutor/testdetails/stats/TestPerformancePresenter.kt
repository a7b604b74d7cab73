package co.valmera.app.ui.tutor.testdetails.stats

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Pages through a test's student results in the chosen order (by name or score, ascending or not). */
class TestPerformancePresenter<V : TestPerformanceView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    private var loading = false
    private var hasMore = true
    private var page = 1

    fun isLoading() = loading

    fun hasMoreItems() = hasMore

    fun formatDate(date: String?): String = DateUtils2.convertDateFormat(date, "yyyy-MM-dd HH:mm:ss")

    /** [reset] starts again from the first page; the view replaces its list then, else appends. */
    fun fetchBatchStats(reset: Boolean, batchTestId: Int, sortBy: String?, sortAsc: Boolean?, onlineTestType: Int) {
        if (reset) page = 1
        loading = true
        getCompositeDisposable().add(getDataManager().getTestStats(getDataManager().getAccessToken(), batchTestId, page, sortBy,
            sortAsc ?: true, onlineTestType)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({ response ->
                loading = false
                val students = response.data.students
                hasMore = students.size == PAGE_SIZE
                page++
                if (students.isEmpty() && reset) getMvpView().onEmptyState()
                getMvpView().onBatchStatsLoaded(response.data, reset)
            }, {
                loading = false
                getMvpView().showFetchError()
            }))
    }

    private var studentAbsent = false

    /** The student was marked absent in the test whose results were fetched last. */
    fun isStudentAbsent() = studentAbsent

    fun formatDateTime(date: String?): String = formatDate(date)

    fun getOrgDetailsDto(): OrganizationDetails? = loadOrganizationDetails()

    /** The caller's attempts at a test (for a parent, their child's); none at all means the result is pending. */
    fun fetchTestStats(batchTestId: Int, batchCode: String?) {
        getMvpView().onStatsLoadStarted()
        getCompositeDisposable().add(getDataManager().getStudentTestStats(batchTestId, batchCode)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({ response ->
                studentAbsent = response.isAbsent == 1
                val stats = response.data
                if (stats == null) getMvpView().onNoDataAvailable() else getMvpView().onStatsLoaded(stats)
            }, { getMvpView().onError(it.message) }))
    }

    /** Asks for a new attempt's link; the view opens the test there. */
    fun reattemptTest(test: TestBaseModel?) {
        test ?: return
        getMvpView().showLoading()
        getCompositeDisposable().add(getDataManager().getTestLink(test.batchTestId)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({ response ->
                getMvpView().hideLoading()
                getMvpView().onLinkSelected(response.data, test)
            }, {
                getMvpView().hideLoading()
                getMvpView().onError(it.message)
            }))
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
