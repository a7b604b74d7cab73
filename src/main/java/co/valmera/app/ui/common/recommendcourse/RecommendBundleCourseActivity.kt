/*
 * Runs a course checkout screen that shows one course, lets the user add recommended bundle
 * courses, and takes them through payment. readIntentExtras rebuilds the course overview from a
 * JSON extra. onCreate then asks the presenter for the user's state, the bundle recommendations
 * and the pricing, and the presenter's callbacks fill the bundle list, the price details and the
 * submit amount. Submitting sends the main course and any selected bundle ids to createOrder. When
 * the presenter calls onPaymentSuccess, the order id is stored and the online pay activity starts.
 * Its result goes to verifyPayment, and onPaymentFinished returns RESULT_OK. The selected state is
 * shared by the bottom sheet, the payment intent and verification.
 */
package co.valmera.app.ui.common.recommendcourse

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.common.recommendcourse.BundleCoursesAdapter
import co.valmera.app.ui.common.recommendcourse.PriceDetailsAdapter
import co.valmera.app.R
import co.valmera.app.data.model.bundlerecommendation.BaseBundleModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.utils.CurrencyFormatter
import co.valmera.app.utils.ImageUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import co.valmera.app.databinding.ActivityRecommendBundleCourseBinding
import co.valmera.app.ui.common.recommendcourse.RecommendBundlePresenter
import co.valmera.app.ui.common.recommendcourse.RecommendBundleView
import co.valmera.app.ui.common.statepicker.CountrySelectionAdapter
import javax.inject.Inject

class RecommendBundleCourseActivity : BaseActivity(), RecommendBundleView, BundleCoursesAdapter.OnCourseSelectionListener {

    private lateinit var binding: ActivityRecommendBundleCourseBinding

    /**
     * Both adapters are created in setupViews and are null before that; every use goes through ?.,
     * so a callback that arrives earlier does nothing.
     */
    private var bundleAdapter: BundleCoursesAdapter? = null
    private var priceAdapter: PriceDetailsAdapter? = null

    @Inject
    lateinit var presenter: RecommendBundlePresenter<RecommendBundleView>

    private var courseId: Int? = null
    /**
     * Set from the submit button value in onCouponsLoaded and sent to createOrder; the payment
     * intent sends 0 when it is still null.
     */
    private var amount: Long? = null
    private var couponCode: String? = null
    /**
     * Starts from the launch intent and is replaced by the id passed to onPaymentSuccess;
     * onActivityResult dereferences it with !!, so it has to be set before a payment result
     * arrives.
     */
    private var orderId: String? = null
    private var redemptionId: String? = null
    /**
     * Read from the launch intent and passed unchanged to createOrder, the payment intent and
     * verifyPayment.
     */
    private var isCouponApplied: Int = 0
    private var overviewCourse: GetOverviewModel.OverViewCourseModel? = null
    /**
     * Starts as a state with an empty name, which the bottom sheet and proceedToPayment treat as
     * no state chosen; onStateSelected may replace it with null.
     */
    private var selectedState: GetOverviewModel.States? = GetOverviewModel.States("")
    private var stateDialog: BottomSheetDialog? = null
    private var isDefaultState: Boolean = false
    private var courseDetails: GetOverviewModel.OverviewCourseDetailModel? = null
    /**
     * State name from the launch intent. When it is not blank, payment can start without picking a
     * state, and it replaces the picked state during verification.
     */
    private var stateName: String = ""

    companion object {
        private const val PARAM_COURSE_ID = "COURSE_ID"
        private const val PARAM_ORDER_ID = "ORDER_ID"
        private const val OVERVIEW_MODEL = "COURSE_OVERVIEW_MODEL"
        private const val REQ_ID_PAYMENT = 6009
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRecommendBundleCourseBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // readIntentExtras must come first, because setupViews and setupStateBottomSheet read
        // overviewCourse and courseDetails. injectDependencies must come before any presenter
        // call.
        readIntentExtras()
        injectDependencies()
        setupViews()
        presenter.fetchUserState()
        setupStateBottomSheet()
        setupClickListeners()
        // A missing course id was stored as 0, so the presenter then receives "0". Pricing is
        // first requested with a null selection, before any bundle course is picked.
        presenter.fetchBundleRecommendations(courseId.toString())
        presenter.fetchCoursePricing(courseId.toString(), null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.purchase_course))
    }

    private fun setupViews() {
        setupToolbar()
        bindCourseDetails()
        binding.rvBundleCourses.apply {
            layoutManager = LinearLayoutManager(this@RecommendBundleCourseActivity, RecyclerView.VERTICAL, false)
            bundleAdapter = BundleCoursesAdapter(this@RecommendBundleCourseActivity, overviewCourse)
            adapter = bundleAdapter
        }
        binding.rvPriceDetails.apply {
            layoutManager = LinearLayoutManager(this@RecommendBundleCourseActivity, RecyclerView.VERTICAL, false)
            priceAdapter = PriceDetailsAdapter()
            adapter = priceAdapter
        }
    }

    private fun bindCourseDetails() {
        binding.layoutCourse.selectionView.visibility = View.GONE
        binding.layoutHeader.tvHeading.text = getString(R.string.selected_course_caps)
        binding.layoutHeader.headerActionView.visibility = View.GONE
        binding.layoutCourse.tvCourseName.text = courseDetails?.name
        binding.layoutCourse.tvDescription.text = courseDetails?.description
        binding.layoutCourse.tvLabel.text = courseDetails?.label?.text
        binding.layoutCourse.tvPrice.text = CurrencyFormatter.getInstance()
            .formatPrice(overviewCourse?.priceDetails?.coursePrice.toString())

        // A totalAmount of -1 hides the total view. Otherwise the raw number is shown without
        // currency formatting, and a missing overview makes the null comparison fail, so the view
        // shows "null".
        if (overviewCourse?.priceDetails?.totalAmount == -1L) {
            binding.layoutCourse.tvTotalAmount.visibility = View.GONE
        } else {
            binding.layoutCourse.tvTotalAmount.text = overviewCourse?.priceDetails?.totalAmount.toString()
        }

        // A discount of 0.0 hides the view; a null discount fails the comparison and is shown as
        // "null".
        if (courseDetails?.discount == 0.0f) {
            binding.layoutCourse.tvDiscount.visibility = View.GONE
        } else {
            binding.layoutCourse.tvDiscount.text = courseDetails?.discount.toString()
        }

        // With no tag, the tag layout becomes INVISIBLE and keeps its space, unlike the GONE views
        // around it.
        courseDetails?.tag?.let { label ->
            binding.layoutCourse.tvTag.text = label.text
        } ?: run { binding.layoutCourse.tagLayout.visibility = View.INVISIBLE }

        binding.layoutCourse.extraDetailsView.visibility = View.GONE
        binding.layoutCourse.secondaryDetailsView.visibility = View.GONE
        ImageUtils.loadImage(binding.layoutCourse.ivThumbnail, courseDetails?.thumbnail, R.drawable.course_placeholder)
        ImageUtils.loadImage(binding.layoutCourse.ivLabelIcon, courseDetails?.label?.iconUrl, R.drawable.course_placeholder)
    }

    private fun setupClickListeners() {
        binding.btnSubmit.setOnClickListener {
            refreshCoupons()
        }
    }

    private fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    private fun setupStateBottomSheet() {
        // The sheet is built only when the overview carries states; otherwise stateDialog stays
        // null and showStateDialog does nothing.
        overviewCourse?.states?.let { states ->
            val modelSheetView = layoutInflater.inflate(R.layout.layout_bottom_sheet_state_picker, null)
            stateDialog = BottomSheetDialog(this@RecommendBundleCourseActivity)
            val rvCountry = modelSheetView.findViewById<RecyclerView>(R.id.rv_country)
            val ivClose = modelSheetView.findViewById<ImageView>(R.id.iv_close)
            val btnBottom = modelSheetView.findViewById<Button>(R.id.btn_bottom)
            val cbSetDef = modelSheetView.findViewById<CheckBox>(R.id.cb_set_def)
            // The adapter receives the states list twice and the selectedState held at build time
            // as its initial choice; a pick comes back through setSelectedState.
            val countryPickerAdapter =
                CountrySelectionAdapter(states, states, selectedState!!, object : CountrySelectionAdapter.OnCountrySelectedListener {
                    override fun onCountrySelected(countryResponse: GetOverviewModel.States) {
                        setSelectedState(countryResponse)
                    }

                }
                )
            cbSetDef.setOnCheckedChangeListener { _, isChecked ->
                isDefaultState = isChecked
            }
            btnBottom.setOnClickListener {
                // An empty name means no state was chosen: a toast asks for one and the sheet
                // closes without creating an order. Otherwise refreshCoupons sends createOrder
                // again before the sheet closes.
                if (selectedState?.name == "") {
                    showToast(getString(R.string.select_your_state))
                    stateDialog?.dismiss()
                }else {
                    if (cbSetDef.isChecked){
                    }
                    refreshCoupons()
                    stateDialog?.dismiss()
                }
            }
            rvCountry.apply {
                layoutManager = LinearLayoutManager(this@RecommendBundleCourseActivity, RecyclerView.VERTICAL, false)
                adapter = countryPickerAdapter
            }
            ivClose.setOnClickListener {
                stateDialog?.dismiss()
            }
            stateDialog?.setContentView(modelSheetView)
        }
    }

    private fun refreshCoupons() {
        // The set holds the main course plus the bundle picks, and the HashSet drops duplicates;
        // for example, course 12 with bundle picks 15 and 12 gives {12, 15}.
        val courses: HashSet<Int?> = HashSet()
        courses.add(courseId)
        bundleAdapter?.getSelectedCourseIds()?.let { courses.addAll(it) }

        presenter.createOrder(courses, orderId, redemptionId, amount, couponCode, isCouponApplied)
    }

    private fun proceedToPayment() {
        // Without a known state, ask the user to pick one first
        if (selectedState?.name == "" && stateName.trim().isBlank()) {
            showStateDialog()
        } else {
            // The payment screen always gets the state from selectedState, even when only
            // stateName was supplied; onActivityResult puts stateName in its place for
            // verification.
            val onlinePaymentIntent = Intent(this, CommonOnlinePayActivity::class.java)
                .putExtra("PARAM_AMOUNT", amount ?: 0L)
                .putExtra("PARAM_ID", orderId)
                .putExtra("PARAM_ID_LABEL", "orderId")
                .putExtra("PARAM_IS_COUPON_APPLIED", isCouponApplied)
                .putExtra("PARAM_COUPON_CODE", couponCode)
                .putExtra("PARAM_REDEMPTION_ID", redemptionId)
                .putExtra("PARAM_COURSE_ID",courseId.toString())
                .putExtra("PARAM_COURSE_NAME", overviewCourse?.details?.name)
                .putExtra("PARAM_STATE", selectedState?.name)
            // The result comes back to onActivityResult under REQ_ID_PAYMENT.
            startActivityForResult(onlinePaymentIntent, REQ_ID_PAYMENT)
        }
    }

    /**
     * Every change in the bundle selection asks for pricing again with the whole selected set.
     */
    override fun onCoursesSelected(selectedCourses: HashSet<Int>) {
        presenter.fetchCoursePricing(courseId.toString(), selectedCourses)
    }

    override fun onBundleDataReceived(bundleDataModel: BaseBundleModel) {
        bindBundleData(bundleDataModel)
    }

    override fun onCouponsLoaded(model: CourseCouponsModel?) {
        // Only the first coupon's price details are shown. An empty list shows no price
        // details.
        model?.data?.couponsList?.firstOrNull()?.priceDetails?.let { priceDetails ->
            priceAdapter?.setPriceDetails(priceDetails)
        }
        // The button label and value come from the response, and the value becomes the amount sent
        // with the next order and the payment.
        model?.data?.label?.submitButton?.let { submitButton ->
            binding.btnSubmit.text = submitButton.text
            amount = submitButton.value
        }
    }

    override fun onPaymentFinished() {
        // Reports RESULT_OK to the caller once the presenter signals that payment has finished.
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Clears the bundle selections and goes straight to payment with the current orderId and
     * amount; this method does not call createOrder itself.
     */
    override fun onRetry() {
        bundleAdapter?.clearSelection()
        proceedToPayment()
    }

    /**
     * The state reported by the presenter replaces the current selection and may be null, in which
     * case the empty-name checks no longer match.
     */
    override fun onStateSelected(states: GetOverviewModel.States?) {
        selectedState = states
    }

    public fun showStateDialog() {
        stateDialog?.show()
    }

    private fun bindBundleData(model: BaseBundleModel) {
        bundleAdapter?.setBundleData(model)
    }

    private fun setSelectedState(states: GetOverviewModel.States) {
        this@RecommendBundleCourseActivity.selectedState = states
    }

    private fun readIntentExtras() {
        // A missing course id becomes 0, not null.
        courseId = intent.getIntExtra(PARAM_COURSE_ID, 0)
        orderId = intent.getStringExtra(PARAM_ORDER_ID)
        isCouponApplied = intent.getIntExtra("PARAM_IS_COUPON_APPLIED", 0)
        redemptionId= intent.getStringExtra("PARAM_REDEMPTION_ID")
        couponCode= intent.getStringExtra("PARAM_COUPON_CODE")
        stateName = intent.getStringExtra("PARAM_STATE") ?: ""
        // The overview arrives as a JSON string, and the type token tells Gson the target class.
        // An absent extra makes fromJson return null, which leaves both overviewCourse and
        // courseDetails null.
        overviewCourse = Gson().fromJson(intent.getStringExtra(OVERVIEW_MODEL), CourseOverviewTypeToken().type)
        courseDetails = overviewCourse?.details
    }

    override fun onPaymentSuccess(orderId: String, response: String) {
        this.orderId = orderId
        proceedToPayment()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any result without data finishes the screen without verification.
        if (data != null) {
            val amountPaid = data.getLongExtra("PARAM_AMOUNT", 0)
            var state : String? = selectedState?.name

            // A state name that is not blank from the launch intent overrides the picked state.
            if (!stateName.isBlank()) {
                state = stateName
            }

            if (requestCode == REQ_ID_PAYMENT && resultCode == Activity.RESULT_OK) {
                // Verification needs orderId and the returned payment id extra to be non-null,
                // because both are dereferenced with !!. Any other request code or result code
                // finishes the screen.
                presenter.verifyPayment(orderId!!,
                    data.getStringExtra("PARAM_RAZORPAY_ID")!!,amountPaid,state,isCouponApplied,redemptionId,couponCode)
            } else {
                finish()
            }
        } else {
            finish()
        }
    }
}
