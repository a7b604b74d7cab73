package co.valmera.app.ui.tutor.couponManagement.couponStudentDetails

import co.valmera.app.R
import co.valmera.app.ui.tutor.couponManagement.couponRows.CouponRowsActivity

/** The students a private coupon (PARAM_COUPON_CODE) is given to. */
class CouponStudentDetails : CouponRowsActivity("students", R.string.coupon_assigned_students)
