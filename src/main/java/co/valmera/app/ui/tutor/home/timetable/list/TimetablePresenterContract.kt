package co.valmera.app.ui.tutor.home.timetable.list

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Loads a day's timetable page by page, with search and filters, deletes events and opens an entry's test. */
class TimetablePresenterContract<V : TimetableView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    private var page = 1
    private var request = 0
    private var loading = false
    private var morePages = true

    fun isLoading(): Boolean = loading

    fun hasMorePages(): Boolean = morePages

    fun canManageEvents(): Boolean = isTutor()

    /** Only a signed-in user's timetable is fetched. */
    fun isFetchRestricted(): Boolean = !isLoggedIn()

    fun canFetch(): Boolean = isLoggedIn()

    /** yyyy-MM-dd shown as e.g. "Monday, 14 Dec 2026". */
    fun formatDisplayDate(date: String?): String = DateUtils2.convertDateFormat(date, "yyyy-MM-dd", "EEEE, dd MMM yyyy")

    /**
     * Filters are the kinds to show (1 classes, 2 tests, 3 events); filterMode 1 keeps only the user's own classes.
     */
    fun getTimetableEvents(date: String?, query: String?, filters: HashSet<Int>, filterMode: Int, reset: Boolean) {
        if (reset) {
            page = 1
            request++
        }
        val current = request
        loading = true
        getMvpView().showLoading()
        getCompositeDisposable().add(getDataManager().getTimetable(date, query, filters.sorted().joinToString(","), filterMode, page)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({
                if (current != request) return@subscribe
                loading = false
                if (!isViewAttached) return@subscribe
                getMvpView().hideLoading()
                val events = it.data ?: ArrayList()
                morePages = events.size == PAGE_SIZE
                page++
                getMvpView().showEvents(events, date, !reset)
            }, { if (current == request) onFailed(it) }))
    }

    fun deleteEvent(id: Int) = callWithLoading(getDataManager().deleteTimetableEvent(id)) { getMvpView().onEventDeleted() }

    /** Asks where the test is taken; the screen opens it there (only a student it is assigned to may take it). */
    fun openTest(test: TestBaseModel) = callWithLoading(getDataManager().getTestLink(test.batchTestId)) { getMvpView().onTestLinkClicked(it.data, test) }

    private fun onFailed(throwable: Throwable) {
        loading = false
        if (!isViewAttached) return
        getMvpView().hideLoading()
        handleError(throwable as? RetrofitException, null, null)
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
