package co.valmera.app.ui.tutor.couponManagement.couponStudentSelection

import android.os.Bundle
import android.view.View
import co.valmera.app.R
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.ui.tutor.couponManagement.couponRows.CouponRowsActivity
import com.google.gson.Gson

/**
 * Last step of a private coupon: pick the students it is given to, then save the coupon (PARAM_COUPON_BUNDLE). With
 * COUPON_DETAILS_SCREEN it only shows the students a public coupon is open to: all of them.
 */
class CouponStudentSelection : CouponRowsActivity("students", R.string.select_students) {

    override fun onCreate(savedInstanceState: Bundle?) {
        val readOnly = intent.getBooleanExtra("COUPON_DETAILS_SCREEN", false)
        rowsAdapter.checkable = !readOnly
        super.onCreate(savedInstanceState)
        if (readOnly) {
            binding.infoText.text = getString(R.string.public_coupon_available_for_all_students)
            return
        }
        binding.nextButton.visibility = View.VISIBLE
        binding.nextButton.setText(R.string.save)
        binding.nextButton.setOnClickListener {
            if (rowsAdapter.selectedIds.isEmpty()) {
                showToast(R.string.select_at_least_one_student)
                return@setOnClickListener
            }
            val coupon = Gson().fromJson(intent.getStringExtra("PARAM_COUPON_BUNDLE"), CouponCreateModel::class.java)
            coupon.studentIds = rowsAdapter.selectedIds.toList()
            presenter.saveCoupon(coupon, intent.getBooleanExtra("PARAM_EDIT_COUPON", false))
        }
    }

    override fun loadRows() = presenter.loadRows(null, "students")

    override fun onCouponSaved() = openCouponListing()
}
