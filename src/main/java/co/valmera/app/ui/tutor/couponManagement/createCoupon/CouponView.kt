/*
 * Told that a code is free, or handed the answer holding the coupon that already uses it.
 */
package co.valmera.app.ui.tutor.couponManagement.createCoupon

import co.valmera.app.ui.base.MvpView
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel

interface CouponView : MvpView {
    fun onCouponCodeAvailable(couponCode: String)
    fun onCouponCodeUnavailable(couponModel: CouponBaseModel)
}
