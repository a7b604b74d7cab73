package co.valmera.app.ui.tutor.couponManagement.couponRows

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.coupon.CouponRowsResponse
import co.valmera.app.databinding.ActivityCouponRowsBinding
import co.valmera.app.ui.base.BaseActivity
import javax.inject.Inject

/**
 * A coupon screen that lists rows: by default one part ([part]) of the coupon named by PARAM_COUPON_CODE. The create
 * steps reuse it to pick courses and students.
 */
open class CouponRowsActivity(private val part: String, @StringRes private val titleRes: Int, checkable: Boolean = false) :
    BaseActivity(), CouponRowsView {

    @Inject
    lateinit var presenter: CouponRowsPresenter<CouponRowsView>
    lateinit var binding: ActivityCouponRowsBinding
    val rowsAdapter = CouponRowsAdapter(checkable)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCouponRowsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        getActivityComponent().inject(this)
        presenter.attachView(this)
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(titleRes)
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = rowsAdapter
        binding.nextButton.visibility = View.GONE
        loadRows()
    }

    open fun loadRows() = presenter.loadRows(intent.getStringExtra("PARAM_COUPON_CODE"), part)

    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }

    override fun onRowsLoaded(rows: List<CouponRowsResponse.Row>) {
        rowsAdapter.setRows(rows)
        binding.emptyText.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onCouponSaved() {}

    /** Back to the coupon list (an open one reloads in onNewIntent) once a coupon is saved. */
    fun openCouponListing() {
        showToast(if (intent.getBooleanExtra("PARAM_EDIT_COUPON", false)) R.string.coupon_updated else R.string.coupon_created)
        startActivity(Intent().setClassName(this, COUPON_LISTING).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }

    companion object {
        /** Named by its class name: the list joins the build with the app's home, which these steps don't need. */
        const val COUPON_LISTING = "co.valmera.app.ui.tutor.couponManagement.couponListing.CouponListing"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
