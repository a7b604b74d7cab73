package co.valmera.app.ui.tutor.testdetails.stats

import co.valmera.app.data.DataManager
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

    fun formatDate(date: String?): String = DateUtils2.convertDateFormat(date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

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

    companion object {
        const val PAGE_SIZE = 20
    }
}
