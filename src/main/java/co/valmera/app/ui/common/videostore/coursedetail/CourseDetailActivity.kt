/*
 * Shows the details of one course from the store. It reads a course id from a deep link or an
 * intent extra, asks the injected presenter to load that course, and renders the result through
 * showCourseDetail or showError. The loaded model's purchase state is kept in purchased. That
 * state decides whether the screen shows a price with a buy button or a receipt, and where a
 * tapped batch leads. Paying starts a payment screen for result 6009, whose payment id goes back
 * to the presenter. After a purchase the activity relaunches itself with PARAM_COURSE_PURCHASED,
 * so the reload shows a success sheet.
 */
package co.valmera.app.ui.common.videostore.coursedetail

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Annotation
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.videostore.course.CourseDetailModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.videostore.batchdetail.ContentActivity
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.valmera.app.ui.tutor.feemanagement.downloadreceipt.DownloadPaymentReceiptService
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.AppUtils
import co.valmera.app.utils.CurrencyFormatter
import co.valmera.app.utils.ImageUtils
import co.valmera.app.databinding.CourseDetailBinding
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.DateUtils2
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.ArrayList
import javax.inject.Inject

/**
 * The presenter calls back into this activity through CourseDetailView, and the batch list reports
 * taps through BatchClickListener.
 */
class CourseDetailActivity : BaseActivity(), CourseDetailView, BatchListAdapter.BatchClickListener {

    /**
     * Assigned first in onCreate; every other method reads views through it, so none may run
     * before onCreate.
     */
    private lateinit var binding: CourseDetailBinding
    @Inject
    lateinit var presenter: CourseDetailPresenter<CourseDetailView>
    private var batchAdapter: BatchListAdapter? = null
    /**
     * Stays -1 when no usable id arrives, and onCreate then closes the screen.
     */
    private var courseId = -1
    /**
     * Set by each showCourseDetail call and read by onBatchClick to choose the batch screen.
     */
    private var purchased = false
    /**
     * Only the not-purchased branch of showCourseDetail sets these two, so for a purchased course
     * they keep their defaults of 0 unless an earlier load set them.
     */
    private var totalPayableAmount: Long = 0
    private var displayAmount = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CourseDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Injection and view attach come before setupBatchList and the detail request, so the
        // presenter has a view to call back.
        injectDependencies()
        setupBatchList()
        // The path needs at least three segments and a numeric third one, or the id stays -1. For
        // example, segments a, b and 42 give course 42.
        if (intent.action != null && intent.action == Intent.ACTION_VIEW) {
            // Deep link: the course id is the third path segment
            val appLinkData: Uri? = intent?.data
            val segments = appLinkData?.pathSegments
            val stringId: String? = segments?.getOrNull(2)
            courseId = stringId?.toIntOrNull() ?: -1
        } else {
            // Normal in-app launches pass the id as an int extra, and -1 is the fallback.
            if (intent.hasExtra("PARAM_COURSE_ID")) {
                courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
            }
        }
        // Either path can end at -1, from a malformed link or a missing extra; both give a toast
        // and close instead of a request.
        if (courseId == -1) {
            showToast(R.string.error_loading_try_again)
            finish()
        } else {
            presenter.getCourseDetails(courseId)
        }
    }

    override fun onDestroy() {
        // Detaches before super.onDestroy so presenter callbacks stop reaching this view once it
        // is torn down.
        presenter.detachView()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar arrow goes through onBackPressed, so the task-root handling there applies to
        // it too.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Called by the presenter with loaded data. It swaps the error layout for the content and buy
     * layouts, and the purchase branch below may hide the buy layout again.
     */
    override fun showCourseDetail(model: CourseDetailModel?) {
        binding.layoutCourseDetail.visibility = View.VISIBLE
        binding.layoutBuyNow.visibility = View.VISIBLE
        binding.layoutError.llError.visibility = View.GONE

        // The extra is set only by restartCourseDetail and the 6008 result path, so the sheet
        // appears on the reload after a purchase.
        if (intent.hasExtra("PARAM_COURSE_PURCHASED")) showPaymentSuccessSheet(model!!.name)
        if (TextUtils.isEmpty(model?.thumbnail)) {
            // Without a thumbnail, a dark overlay sits over the placeholder and the course name is
            // shown as a title on it.
            binding.layoutThumbnail.foreground = ColorDrawable(ContextCompat.getColor(this, R.color.shadow_black))
            binding.tvThumbnailTitle.visibility = View.VISIBLE
        } else {
            binding.layoutThumbnail.foreground = null
            binding.tvThumbnailTitle.visibility = View.GONE
        }
        ImageUtils.loadImage(binding.ivThumbnail, model?.thumbnail, R.drawable.course_placeholder)
        supportActionBar!!.title = model?.name
        binding.tvCourseName.text = model?.name
        binding.tvThumbnailTitle.text = model?.name
        binding.tvDescription.text = model?.description

        if (TextUtils.isEmpty(model?.description)) binding.tvDescription.visibility = View.GONE else binding.tvDescription.visibility = View.VISIBLE

        // Read More shows only when the description view has shortened the text, meaning its
        // trimmed length is below its original length.
        if (binding.tvDescription.trimLength < binding.tvDescription.originalLength) binding.tvReadMore.visibility = View.VISIBLE else binding.tvReadMore.visibility = View.GONE

        if (binding.tvDescription.isCollapsed()) binding.tvReadMore.text = getString(R.string.read_more) else binding.tvReadMore.text = getString(R.string.read_less)
        binding.tvReadMore.setOnClickListener {
            // The label is set to the state after toggle() runs, so a collapsed text gets "read
            // less" before it expands.
            if (binding.tvDescription.isCollapsed()) binding.tvReadMore.text = getString(R.string.read_less) else binding.tvReadMore.text = getString(R.string.read_more)
            binding.tvDescription.toggle()
        }
        // For a non-lifetime course, validity is the expiry value plus the name found at index
        // expiryDateType. For example, value 6 gives "6 " followed by that name.
        if (model != null && model.lifetime == AppConstants.TriState.YES.value) binding.tvValidity.text = getString(R.string.lifetime) else {
            val dateNote = String.format("%d %s", model?.expiryDateValue, AppUtils.getInstance().getExpiryTypeNames()[model?.expiryDateType!!])
            binding.tvValidity.text = dateNote
        }
        binding.tvSubCourses.text = String.format(getString(R.string.sub_courses), model.batches!!.size)

        // Clears before adding so repeated loads replace the batch rows instead of appending to
        // them.
        batchAdapter!!.clear()
        batchAdapter!!.setItems(model.batches!!)

        if (model.isPurchased == AppConstants.TriState.YES.value) {
            purchased = true
            // Students see the amount paid and a receipt. Other roles see only the price
            // breakdown, and neither gets a buy button.
            if (presenter.getUserRole() == AppConstants.UserRole.STUDENT.value) {
                binding.layoutReceipt.visibility = View.VISIBLE
                binding.layoutPrice.visibility = View.GONE
                binding.layoutBuyNow.visibility = View.GONE
                // The amount paid is price minus discount: price 500 with discount 100 shows 400.
                binding.tvAmountPaid.text = String.format("%s", CurrencyFormatter.getInstance().formatPrice((model.price - model.discount).toString()))
                // Parses the ISO-style UTC timestamp pattern and reformats it with
                // DateUtils2.DATE_FORMAT.
                binding.tvReceiptDate.text = DateUtils2.convertDateFormat(model.receiptDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.DATE_FORMAT)
                binding.tvDownloadReceipt.setOnClickListener { downloadReceipt(model.receiptUrl) }
            } else {
                binding.layoutReceipt.visibility = View.GONE
                binding.layoutPrice.visibility = View.VISIBLE
                binding.layoutBuyNow.visibility = View.GONE
                binding.tvPrice.text = String.format("%s", CurrencyFormatter.getInstance().formatPrice(model.price.toString()))
                binding.tvDiscount.text = String.format("-%s", CurrencyFormatter.getInstance().formatPrice(model.discount.toString()))
                binding.tvFinalPrice.text = String.format("%s", CurrencyFormatter.getInstance().formatPrice((model.price - model.discount).toString()))
            }
        } else {
            purchased = false
            binding.layoutReceipt.visibility = View.GONE
            binding.layoutPrice.visibility = View.VISIBLE
            binding.layoutBuyNow.visibility = View.VISIBLE
            binding.tvPrice.text = String.format("%s", CurrencyFormatter.getInstance().formatPrice(model.price.toString()))
            binding.tvDiscount.text = String.format("-%s", CurrencyFormatter.getInstance().formatPrice(model.discount.toString()))
            binding.tvFinalPrice.text = String.format("%s", CurrencyFormatter.getInstance().formatPrice((model.price - model.discount).toString()))
            // The button label shows price minus discount formatted with two decimals, but the
            // payment intent below sends model.totalPayableAmount.
            binding.btnBuyNow.text = String.format(getString(R.string.buy_now_for_string), CurrencyFormatter.getInstance().formatAmountWithDecimals((model.price - model.discount).toString(), 2))
            binding.btnBuyNow.setOnClickListener {
                // Request code 6009 is matched in onActivityResult, which passes the returned
                // payment id to the presenter.
                startActivityForResult(Intent(this, CommonOnlinePayActivity::class.java)
                        .putExtra("PARAM_AMOUNT", model.totalPayableAmount)
                        .putExtra("PARAM_ID", courseId.toString())
                        .putExtra("PARAM_ID_LABEL", "courseId")
                        .putExtra("PARAM_COURSE_ID", model.id.toString())
                        .putExtra("PARAM_COURSE_NAME", model.name), 6009)
            }

            totalPayableAmount = model.totalPayableAmount
            displayAmount = model.price - model.discount

        }
        // Terms text and share button are set up for every purchase state.
        showTermsAndConditions(model.tncUrl)

        if (TextUtils.isEmpty(model.shareUrl)) {
            binding.btnShare.visibility = View.GONE

        } else binding.btnShare.visibility = View.VISIBLE

        binding.btnShare.setOnClickListener {
            // Taps only act when the presenter reports sharing as enabled; the button stays
            // visible either way.
            if (presenter.isShareEnabled()) {
                val url = model.shareUrl
                AppUtils.getInstance().share(this, url!!, null)
            }
        }
    }

    /**
     * Owned courses open the batch detail directly. Otherwise ContentActivity opens with the
     * amounts under code 6008, and a RESULT_OK there reloads this screen as purchased.
     */
    override fun onBatchClick(courseDetailBatchModel: CourseDetailModel.CourseDetailBatchModel) {
        if (purchased) {
            startActivity(Intent(this, OnlineBatchDetailActivity::class.java)
                    .putExtra("PARAM_FOLDER_ID", -1)
                    .putExtra("PARAM_BATCH_CODE", courseDetailBatchModel.batchCode)
                    .putExtra("PARAM_BATCH_NAME", courseDetailBatchModel.name)
                    .putExtra("PARAM_AMOUNT", totalPayableAmount)
                    .putExtra("PARAM_COURSE_ID", courseId))
        } else {
            startActivityForResult(Intent(this, ContentActivity::class.java)
                    .putExtra("PARAM_FOLDER_ID", -1)
                    .putExtra("PARAM_BATCH_CODE", courseDetailBatchModel.batchCode)
                    .putExtra("PARAM_IS_PURCHASED", false)
                    .putExtra("PARAM_AMOUNT", totalPayableAmount)
                    .putExtra("PARAM_TITLE", courseDetailBatchModel.name)
                    .putExtra("PARAM_DISPLAY_AMOUNT", displayAmount)
                    .putExtra("PARAM_COURSE_ID", courseId), 6008)
        }
    }

    override fun onPermissionResult(requestCode: Int, flag: Boolean) {
        // Only a denial for code 69 shows the toast. A grant, or any other request code, re-clicks
        // the receipt link, which re-enters downloadReceipt with the model's receipt URL.
        if (requestCode == 69 && !flag) {
            showToast(getString(R.string.storage_permission_required_for_download))
        } else {
            binding.tvDownloadReceipt.performClick()
        }
    }

    override fun showError(message: String) {
        // Hides content and buy layouts and shows only the message, the reverse of what
        // showCourseDetail sets.
        binding.layoutCourseDetail.visibility = View.GONE
        binding.layoutBuyNow.visibility = View.GONE
        binding.layoutError.llError.visibility = View.VISIBLE
        binding.layoutError.tvError.text = message
    }

    /**
     * Relaunches with the same id and the purchased flag, then finishes, so the new instance loads
     * fresh data and shows the success sheet.
     */
    override fun restartCourseDetail() {
        startActivity(Intent(this, CourseDetailActivity::class.java)
                .putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_COURSE_PURCHASED", true))
        finish()
    }

    fun downloadReceipt(url: String?) {
        // An empty or null URL means no receipt exists yet, so no permission is asked and no
        // service starts.
        if (TextUtils.isEmpty(url)) {
            showToast(getString(R.string.receipt_not_generated))
            return
        }
        if (this.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            val bundle = Bundle()
            bundle.putString("param_download_url", url)

            // The download service receives the URL inside a nested bundle under "param_bundle",
            // not as a direct extra.
            val intent = Intent(this, DownloadPaymentReceiptService::class.java)
                    .putExtra("param_bundle", bundle)
            startService(intent)
            showToast(R.string.receipt_being_downloaded_check_notification)
        } else {
            val permits = presenter.getPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // Code 69 is the one onPermissionResult checks before retrying the download.
            askPermissions(69, *permits)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        when {
            // A successful payment must carry a payment id. The amount falls back to 0 when the
            // extra or the whole result is missing.
            requestCode == 6009 && resultCode == Activity.RESULT_OK -> {
                val paymentId = resultData?.getStringExtra("PARAM_RAZORPAY_ID")
                val amount = resultData?.getLongExtra("PARAM_AMOUNT", 0L) ?: 0L
                if (paymentId != null) {
                    presenter.purchaseCourse(courseId, paymentId, amount)
                } else {
                    showToast(R.string.error_occurred)
                }
            }
            // Same relaunch as restartCourseDetail, used when ContentActivity reports success.
            requestCode == 6008 && resultCode == Activity.RESULT_OK -> {
                startActivity(Intent(this, CourseDetailActivity::class.java).putExtra("PARAM_COURSE_ID", courseId)
                        .putExtra("PARAM_COURSE_PURCHASED", true))
                finish()
            }
        }
    }

    override fun onBackPressed() {
        // When this screen is the only one in its task, as after a deep link, back opens the login
        // landing screen instead of leaving the app.
        if (isTaskRoot) {
            startActivity(Intent(this, LoginLandingActivity::class.java))
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * An empty or null URL hides the terms line. Otherwise each annotation with key "click" in the
     * string resource becomes a link that opens tncUrl.
     */
    fun showTermsAndConditions(tncUrl: String?) {
        val empty = TextUtils.isEmpty(tncUrl)
        if (empty) {
            binding.tvTermsConditions.visibility = View.GONE
        } else {
            binding.tvTermsConditions.visibility = View.VISIBLE
            try {
                val text: CharSequence = getText(R.string.video_store_t_c)
                // The cast only works when the resource carries styling spans. A plain String
                // throws ClassCastException, which the catch below swallows, leaving the view
                // without this text.
                val spanned = text as SpannedString
                val spannableString = SpannableStringBuilder(spanned)
                val annotationSpans: Array<out Annotation>? = spanned.getSpans(0, spanned.length, Annotation::class.java)
                if (annotationSpans != null && annotationSpans.isNotEmpty()) {
                    for (annotation in annotationSpans) {
                        if (annotation.key == "click") {
                            val clickableSpan: ClickableSpan = object : ClickableSpan() {
                                override fun onClick(widget: View) {
                                    ErrorLogger.openUrl(this@CourseDetailActivity, tncUrl)
                                }

                                override fun updateDrawState(ds: TextPaint) {
                                    super.updateDrawState(ds)
                                    ds.isUnderlineText = true
                                    ds.color = ContextCompat.getColor(this@CourseDetailActivity, R.color.link)
                                }
                            }
                            // The clickable span copies the annotation's start and end, so the
                            // link covers exactly the marked words.
                            spannableString.setSpan(clickableSpan, spanned.getSpanStart(annotation), spanned.getSpanEnd(annotation), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                }
                this.binding.tvTermsConditions.setText(spannableString)
                // LinkMovementMethod is what delivers taps to the clickable spans, and the
                // transparent highlight hides the tap flash.
                this.binding.tvTermsConditions.movementMethod = LinkMovementMethod.getInstance()
                this.binding.tvTermsConditions.highlightColor = Color.TRANSPARENT
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Both sheet buttons only dismiss it; the dialog is created fresh on each call.
     */
    fun showPaymentSuccessSheet(courseName: String?) {
        val bottomSheet = BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.layout_bottom_sheet_success_payment, null)
        val tvCourseName = sheetView.findViewById<TextView>(R.id.tv_course_name)
        val btnCourseSheet = sheetView.findViewById<Button>(R.id.btn_sheet_course)
        val tvCheckLater = sheetView.findViewById<TextView>(R.id.tv_check_later)
        tvCourseName.text = courseName
        btnCourseSheet.setOnClickListener { bottomSheet.dismiss() }
        tvCheckLater.setOnClickListener { bottomSheet.dismiss() }
        bottomSheet.setContentView(sheetView)
        bottomSheet.show()
    }

    fun injectDependencies() {
        // The presenter exists only after inject, so attachView must follow it.
        activityComponent.inject(this)
        presenter.attachView(this)
    }

    fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        // Runs from setupBatchList inside onCreate, so showCourseDetail's non-null
        // supportActionBar access relies on this order.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    fun setupBatchList() {
        setupToolbar()
        // With nested scrolling off, the batch list scrolls together with its enclosing scroll
        // container.
        ViewCompat.setNestedScrollingEnabled(binding.rvBatches, false)
        // Starts empty; showCourseDetail fills it, and taps return through this activity as the
        // listener.
        batchAdapter = BatchListAdapter(this, ArrayList(), null, this)
        binding.rvBatches.adapter = batchAdapter
        binding.rvBatches.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    }
}
