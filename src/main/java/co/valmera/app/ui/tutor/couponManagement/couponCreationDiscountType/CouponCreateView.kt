/*
 * Callbacks through which CouponCreatePresenter hands the first create step a fetched coupon and
 * the percent check's result.
 */
package co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType

import co.valmera.app.ui.base.MvpView
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel

interface CouponCreateView : MvpView {
    fun onCouponFetched(couponBaseModel: CouponBaseModel?)
    /**
     * True only for a percentage from 1 to 100; the presenter never passes null.
     */
    fun onPercentAmountValidated(isValiadCouponAmount: Boolean?)
}
