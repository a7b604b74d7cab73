/*
 * Built on the shared rows screen, it sets up tick boxes and the button from PARAM_COUPON_TYPE.
 * Next decodes the coupon JSON from the intent, fills in its courses, and then either forwards it
 * to student selection or saves it; a save ends in the coupon list.
 */
package co.valmera.app.ui.tutor.couponManagement.couponCourseDetails

import android.content.Intent
import android.os.Bundle
import android.view.View
import co.valmera.app.R
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.ui.tutor.couponManagement.couponRows.CouponRowsActivity
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection
import com.google.gson.Gson

/**
 * Third create step: the courses of the coupon (PARAM_COUPON_BUNDLE). PARAM_COUPON_TYPE says whether it is public or
 * private and for all or specific courses; a private coupon goes on to pick its students, a public one is saved here.
 * With COUPON_DETAILS_SCREEN it only shows the courses an all-courses coupon covers.
 */
class CouponCourseDetails : CouponRowsActivity("courses", R.string.select_courses) {
    private var couponType: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        couponType = intent.getStringExtra("PARAM_COUPON_TYPE").orEmpty()
        // Set before super.onCreate, which attaches the adapter and starts loading, so every bind
        // already knows the mode: a type ending in SPECIFIC_COURSES shows tick boxes, an
        // all-courses type does not.
        rowsAdapter.checkable = couponType.endsWith("SPECIFIC_COURSES")
        super.onCreate(savedInstanceState)
        // The early return leaves the Next button hidden, as the base screen set it.
        if (couponType == "COUPON_DETAILS_SCREEN") {
            supportActionBar?.title = getString(R.string.coupon_assigned_courses)
            binding.infoText.text = getString(R.string.coupon_all_courses_min_order, intent.getStringExtra("PARAM_MINIMUM_CART_VALUE").orEmpty())
            return
        }
        if (!rowsAdapter.checkable) binding.infoText.text = getString(R.string.when_all_courses_selected_available_to_all)
        binding.nextButton.visibility = View.VISIBLE
        binding.nextButton.setText(if (couponType.startsWith("PRIVATE")) R.string.next else R.string.save)
        binding.nextButton.setOnClickListener { onNextClick() }
    }

    /**
     * No coupon code is passed, so the organisation's own courses load as the choices.
     */
    override fun loadRows() = presenter.loadRows(null, "courses")

    private fun onNextClick() {
        if (rowsAdapter.checkable && rowsAdapter.selectedIds.isEmpty()) {
            showToast(R.string.select_at_least_one_course)
            return
        }
        val coupon = Gson().fromJson(intent.getStringExtra("PARAM_COUPON_BUNDLE"), CouponCreateModel::class.java)
        // Null means every course; otherwise the ids come in the order they were ticked.
        coupon.courseIds = if (rowsAdapter.checkable) rowsAdapter.selectedIds.toList() else null
        if (couponType.startsWith("PRIVATE")) {
            // The edit flag travels on so the last step updates instead of creating.
            startActivity(Intent(this, CouponStudentSelection::class.java)
                .putExtra("PARAM_COUPON_BUNDLE", Gson().toJson(coupon))
                .putExtra("PARAM_EDIT_COUPON", intent.getBooleanExtra("PARAM_EDIT_COUPON", false)))
        } else {
            presenter.saveCoupon(coupon, intent.getBooleanExtra("PARAM_EDIT_COUPON", false))
        }
    }

    override fun onCouponSaved() = openCouponListing()
}
