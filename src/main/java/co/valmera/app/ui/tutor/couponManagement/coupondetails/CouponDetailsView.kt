/*
 * Receives a loaded coupon, the answer to a limit change with its type number, and the answer to a
 * status change or delete.
 */
package co.valmera.app.ui.tutor.couponManagement.coupondetails

import co.valmera.app.data.model.coupon.CouponDetailsResponse
import co.valmera.app.data.model.coupon.CouponUpdateResponse
import co.valmera.app.ui.base.MvpView

interface CouponDetailsView : MvpView {
    fun bindCouponDetails(couponCodeDetails: CouponDetailsResponse?)
    fun onUpdateCouponResult(response: CouponUpdateResponse?, type: Int)
    fun onCouponStatusChanged(response: CouponUpdateResponse?, isDelete: Boolean?, isActive: Boolean)
}
