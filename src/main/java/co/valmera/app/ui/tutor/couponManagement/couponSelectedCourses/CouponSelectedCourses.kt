package co.valmera.app.ui.tutor.couponManagement.couponSelectedCourses

import co.valmera.app.R
import co.valmera.app.ui.tutor.couponManagement.couponRows.CouponRowsActivity

/** The courses a coupon (PARAM_COUPON_CODE) applies to. */
class CouponSelectedCourses : CouponRowsActivity("courses", R.string.coupon_assigned_courses)
