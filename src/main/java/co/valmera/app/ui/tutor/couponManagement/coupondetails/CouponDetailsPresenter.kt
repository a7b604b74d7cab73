/*
 * Each call sends one request through the shared request helper and reports back on
 * CouponDetailsView. Limit changes go through update, which sends only the changed field and
 * passes its type number along so the view knows which value to refresh.
 */
package co.valmera.app.ui.tutor.couponManagement.coupondetails

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.tutor.couponManagement.request
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Loads one coupon and changes one limit, its status, or deletes it. Update types: 0 minimum order, 1 overall usage, 2 per student. */
class CouponDetailsPresenter<V : CouponDetailsView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun fetchCouponDetails(code: String?) {
        request(getDataManager().getCouponDetails(code)) { getMvpView().bindCouponDetails(it) }
    }

    /**
     * A value of 499.0 sends minimumCartValueAllowed 499.0 with type 0.
     */
    fun updateMinOrderValue(code: String?, value: Float) = update(code, 0, JsonObject().apply { addProperty("minimumCartValueAllowed", value) })

    fun updateCouponUsageLimit(code: String?, value: Int) = update(code, 1, JsonObject().apply { addProperty("totalLimit", value) })

    fun updateUsagePerStudent(code: String?, value: Int) = update(code, 2, JsonObject().apply { addProperty("userLimit", value) })

    private fun update(code: String?, type: Int, fields: JsonObject) {
        request(getDataManager().updateCoupon(code, fields)) { getMvpView().onUpdateCouponResult(it, type) }
    }

    /**
     * Reported as not a delete, with the requested active flag.
     */
    fun changeCouponStatus(code: String?, active: Boolean) {
        request(getDataManager().changeCouponStatus(code, active)) { getMvpView().onCouponStatusChanged(it, false, active) }
    }

    /**
     * Reported as a delete, with active false.
     */
    fun deleteCoupon(code: String?) {
        request(getDataManager().deleteCoupon(code)) { getMvpView().onCouponStatusChanged(it, true, false) }
    }

    /**
     * Java callers see it as organizationDetailsOrNull, and it may return null.
     */
    @JvmName("organizationDetailsOrNull")
    fun getOrganizationDetails(): OrganizationDetails? = organizationDetails
}
