package co.valmera.app.ui.tutor.couponManagement

import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.base.MvpView
import io.reactivex.Single

/** Runs a coupon call off the main thread and hands its answer to the attached screen; failures go to handleError. */
internal fun <V : MvpView, T : Any> BasePresenter<V>.request(
    single: Single<T>, showLoading: Boolean = true, onDone: () -> Unit = {}, onSuccess: (T) -> Unit,
) {
    if (showLoading) getMvpView().showLoading()
    getCompositeDisposable().add(single
        .subscribeOn(getSchedulerProvider().io())
        .observeOn(getSchedulerProvider().ui())
        .subscribe({
            onDone()
            if (!isViewAttached) return@subscribe
            if (showLoading) getMvpView().hideLoading()
            onSuccess(it)
        }, {
            onDone()
            if (!isViewAttached) return@subscribe
            if (showLoading) getMvpView().hideLoading()
            handleError(it as? RetrofitException, null, null)
        }))
}
