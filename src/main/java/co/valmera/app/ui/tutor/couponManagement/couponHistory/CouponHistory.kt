package co.valmera.app.ui.tutor.couponManagement.couponHistory

import co.valmera.app.R
import co.valmera.app.ui.tutor.couponManagement.couponRows.CouponRowsActivity

/** The edit history of a coupon (PARAM_COUPON_CODE): what changed and when. */
class CouponHistory : CouponRowsActivity("history", R.string.coupon_edit_history)
