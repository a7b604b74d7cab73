/*
 * Loads the students a course can be recommended to, PAGE_SIZE at a time, passing the search text
 * and filters to the server, and fetches the filter choices. page is the last page received,
 * loaded counts students received since the first page, and hasMore compares loaded with the
 * server's count. The loading flag is true from the request until its result is handled.
 */
package co.valmera.app.ui.common.videostore.recommendCourse.selectReceipt

import co.valmera.app.data.DataManager
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import javax.inject.Inject

/** Pages through the students a course can be recommended to (search and filters), and loads the filters. */
class RecommendPresenter<V : RecommendView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    private var loading = false
    private var page = 0
    private var loaded = 0
    private var total = 0
    private var usersRequest: Disposable? = null

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun isLoading() = loading

    /**
     * With a count of 45, pages of 20, 20 and 5 bring loaded to 45 and hasMore turns false; a
     * missing count makes it false at once.
     */
    fun hasMore() = loaded < total

    /** [reset] starts again from the first page; otherwise the next page is loaded. */
    fun loadUsers(reset: Boolean, courseId: Int, query: String, filters: HashMap<String, String>) {
        val nextPage = if (reset) 1 else page + 1
        // Removing a request from the CompositeDisposable also disposes it. An older request still
        // out is therefore cancelled and cannot deliver a stale page after this one.
        usersRequest?.let { getCompositeDisposable().remove(it) }
        loading = true
        getMvpView().showProgress()
        getCompositeDisposable().add(getDataManager().getRecommendUsers(courseId, nextPage, PAGE_SIZE, query, filters)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({
                getMvpView().hideProgress()
                // page moves only on success, so after a failure the same page is asked for again.
                page = nextPage
                val list = it.data?.list.orEmpty()
                loaded = if (nextPage == 1) list.size else loaded + list.size
                total = it.data?.count ?: 0
                getMvpView().onUsersLoaded(nextPage == 1, it.data)
                // Cleared after onUsersLoaded, so the view still sees a load in progress while it
                // handles the page.
                loading = false
            }, {
                loading = false
                getMvpView().hideProgress()
                handleError(it as? RetrofitException, null, null)
            }).also { usersRequest = it })
    }

    fun loadFilters() {
        getCompositeDisposable().add(getDataManager().getRecommendFilters()
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({ getMvpView().onFiltersModel(it) }, { handleError(it as? RetrofitException, null, null) }))
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
