/*
 * Fetches the coin-earning info on the io scheduler and handles the result on the ui scheduler.
 * Loading is shown before the request and hidden on either outcome. Results that arrive after the
 * view has detached are dropped. On success, the response's data, which may be null, goes to
 * showCreditInfo; on any failure, showError is called without the error's details.
 */
package co.valmera.app.ui.common.creditmanagement.info

import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Loads how coins are earned; any failure is the view's showError. */
class CreditInfoPresenter<V : CreditInfoView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun loadCreditInfo() {
        // getMvpView is used here before any attach check, so the view must be attached when this
        // is called.
        getMvpView().showLoading()
        getCompositeDisposable().add(getDataManager().getCreditInfo()
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({ response ->
                if (!isViewAttached) return@subscribe
                getMvpView().hideLoading()
                getMvpView().showCreditInfo(response.data)
            }) {
                if (!isViewAttached) return@subscribe
                getMvpView().hideLoading()
                getMvpView().showError()
            })
    }
}
