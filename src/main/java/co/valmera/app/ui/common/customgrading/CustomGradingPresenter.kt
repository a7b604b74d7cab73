/*
 * Fetches and saves the organisation's grading settings, each request on the io scheduler with its
 * result on the ui scheduler, and shows loading before the request is sent. A fetched response
 * without data only hides loading. A successful save hides loading, shows a toast and asks the
 * view to navigate back. Both requests share onError, which does nothing once the view has
 * detached.
 */
package co.valmera.app.ui.common.customgrading

import co.valmera.app.R
import co.valmera.app.data.DataManager
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Loads the organisation's grade boundaries and saves new ones. */
class CustomGradingPresenter<V : CustomGradingView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun fetchGrades() {
        // The view must be attached when this is called, because loading is shown before any
        // check.
        getMvpView().showLoading()
        getCompositeDisposable().add(getDataManager().getGradingSettings()
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({ response ->
                if (!isViewAttached) return@subscribe
                getMvpView().hideLoading()
                // Null data leaves the screen as it was, and no error is shown.
                response.data?.let { getMvpView().showGrades(it) }
            }) { onError(it) })
    }

    /** A saved grading closes the screen. */
    fun saveGrades(body: JsonObject) {
        getMvpView().showLoading()
        getCompositeDisposable().add(getDataManager().saveGradingSettings(body)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({
                if (!isViewAttached) return@subscribe
                getMvpView().hideLoading()
                getMvpView().showToast(R.string.grades_saved)
                getMvpView().navigateBack()
            }) { onError(it) })
    }

    private fun onError(throwable: Throwable) {
        if (!isViewAttached) return
        getMvpView().hideLoading()
        // Only RetrofitException details reach handleError. Any other failure is passed on as
        // null.
        handleError(throwable as? RetrofitException, null, null)
    }
}
