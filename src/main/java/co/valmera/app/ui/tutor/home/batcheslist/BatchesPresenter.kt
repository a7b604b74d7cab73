/*
 * Asks the data manager for one page of batches at a time and tells the view to show it, with
 * progress shown around each request. The page number, the rows loaded so far and the server's
 * total are kept between calls and change only on success. hasMoreItems compares the rows loaded
 * with the total.
 */
package co.valmera.app.ui.tutor.home.batcheslist

import co.valmera.app.data.DataManager
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Pages through the tutor's batches (type 1: archived, else all) with a search text and a sort key. */
class BatchesPresenter<V : BatchesView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    private var loading = false
    private var page = 0
    private var loaded = 0
    private var total = 0

    fun isLoading() = loading

    fun hasMoreItems() = loaded < total

    fun fetchBatches(refresh: Boolean, query: String, sortBy: String, type: Int) {
        // A refresh starts at page 1; otherwise the call asks for the page after the last
        // successful one, which is page 1 on the first call too.
        val nextPage = if (refresh) 1 else page + 1
        loading = true
        getMvpView().showProgress()
        getCompositeDisposable().add(getDataManager().getBatchesListing(query, sortBy, type, nextPage)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({
                val batches = it.totalBatches
                page = nextPage
                // A refresh restarts the running count. Example: with a total of 45, pages of 20,
                // 20 and 5 bring loaded to 45 and hasMoreItems turns false.
                loaded = (if (refresh) 0 else loaded) + batches.batchList.size
                // A missing count becomes 0, which makes hasMoreItems false.
                total = (if (type == 1) batches.archivedBatchesCount else batches.totalBatchesCount) ?: 0
                loading = false
                getMvpView().hideProgress()
                getMvpView().showBatches(batches, refresh)
            }, {
                loading = false
                getMvpView().hideProgress()
                handleError(it as? RetrofitException, null, null)
            }))
    }
}
