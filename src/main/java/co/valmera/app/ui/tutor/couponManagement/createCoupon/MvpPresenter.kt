package co.valmera.app.ui.tutor.couponManagement.createCoupon

import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.tutor.couponManagement.request
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** The second create step: asks whether a code is still free (the answer holds no coupon then). */
class MvpPresenter<V : CouponView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun checkCouponCode(code: String) {
        request(getDataManager().checkCouponCode(code), false) {
            if (it.data?.coupon == null) getMvpView().onCouponCodeAvailable(code) else getMvpView().onCouponCodeUnavailable(it)
        }
    }
}
