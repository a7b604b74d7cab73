/*
 * Deletes a batch on an io thread and reports the outcome on the ui thread. The loader is shown
 * before the call and hidden on either outcome. onDeleteResult then receives null on success, or
 * an error message on failure.
 */
package co.valmera.app.ui.common.videostore.batchdetail.settings

import co.valmera.app.data.DataManager
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Deletes an online (store course) batch. */
class BatchSettingsPresenter<V : BatchSettingsView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun deleteBatch(batchCode: String) {
        getMvpView().showLoading()
        getCompositeDisposable().add(getDataManager().deleteOnlineBatch(batchCode)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({
                getMvpView().hideLoading()
                getMvpView().onDeleteResult(null)
            }, {
                getMvpView().hideLoading()
                // Uses the server's error body from a RetrofitException if there is one, then the
                // throwable's message, then an empty string. A failure therefore never reports
                // null, which the view reads as deleted.
                getMvpView().onDeleteResult((it as? RetrofitException)?.errorResponse ?: it.message ?: "")
            }))
    }
}
