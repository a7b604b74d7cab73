/*
 * Receives rows, empty when the answer carries none, and news of a successful save.
 */
package co.valmera.app.ui.tutor.couponManagement.couponRows

import co.valmera.app.data.model.coupon.CouponRowsResponse
import co.valmera.app.ui.base.MvpView

interface CouponRowsView : MvpView {
    fun onRowsLoaded(rows: List<CouponRowsResponse.Row>)
    fun onCouponSaved()
}
