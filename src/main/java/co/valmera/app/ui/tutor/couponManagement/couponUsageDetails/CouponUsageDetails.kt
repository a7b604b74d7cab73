package co.valmera.app.ui.tutor.couponManagement.couponUsageDetails

import co.valmera.app.R
import co.valmera.app.ui.tutor.couponManagement.couponRows.CouponRowsActivity

/** Who used a coupon (PARAM_COUPON_CODE), and on which course. */
class CouponUsageDetails : CouponRowsActivity("usages", R.string.coupon_usage_details)
