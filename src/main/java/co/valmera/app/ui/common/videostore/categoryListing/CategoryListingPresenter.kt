/*
 * Fetches the children of a store category on an io thread and delivers them on the ui thread. The
 * view's progress indicator is made visible before the call and hidden on both success and
 * failure.
 */
package co.valmera.app.ui.common.videostore.categoryListing

import android.view.View
import co.valmera.app.data.DataManager
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Loads the sub-categories of a store category. */
class CategoryListingPresenter<V : CategoryListingView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun fetchCategories(parentId: Int) {
        getMvpView().setProgressVisibility(View.VISIBLE)
        getCompositeDisposable().add(getDataManager().getStoreCategories(parentId)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({
                getMvpView().setProgressVisibility(View.GONE)
                // The response's data is passed on as is, and it may be null; the view decides
                // what a missing list shows.
                getMvpView().showCategories(it.data)
            }, {
                getMvpView().setProgressVisibility(View.GONE)
                // An error that is not a RetrofitException reaches handleError as null.
                handleError(it as? RetrofitException, null, null)
            }))
    }
}
