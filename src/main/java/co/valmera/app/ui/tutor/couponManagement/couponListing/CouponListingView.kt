/*
 * Receives each loaded coupon page with its search text and the result of a status change or
 * delete, and is asked whether it is refreshing.
 */
package co.valmera.app.ui.tutor.couponManagement.couponListing

import co.valmera.app.data.model.coupon.CouponStatusResponse
import co.valmera.app.ui.base.MvpView
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListingBaseModel

interface CouponListingView : MvpView {
    fun onCouponsLoaded(isNewList: Boolean, couponListingModel: CouponListingBaseModel?, searchQuery: String?)
    fun onCouponStatusUpdated(statusResponse: CouponStatusResponse?, isDeleted: Boolean?, request: Boolean)
    fun isRefreshing(): Boolean
}
