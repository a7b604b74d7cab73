package co.valmera.app.ui.tutor.couponManagement.couponRows

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.tutor.couponManagement.request
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Rows around a coupon (or the courses and students to pick from), and the final save of the create steps. */
class CouponRowsPresenter<V : CouponRowsView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /** With a coupon code, that coupon's [part]; without one, the organisation's options of that kind. */
    fun loadRows(code: String?, part: String, search: String? = null) {
        val rows = if (code == null) getDataManager().getCouponOptions(part, search) else getDataManager().getCouponRows(code, part)
        request(rows) { getMvpView().onRowsLoaded(it.data.orEmpty()) }
    }

    /** Creates the coupon, or in edit mode updates the coupon of the same code. */
    fun saveCoupon(coupon: CouponCreateModel, isEdit: Boolean) {
        val call = if (isEdit) getDataManager().updateCoupon(coupon.code, coupon) else getDataManager().createCoupon(coupon)
        request(call) { getMvpView().onCouponSaved() }
    }
}
