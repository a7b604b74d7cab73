/*
 * Shows a store batch page in a web fragment, with a price button that runs the online checkout
 * for the batch's course. A tap on the price forwards this screen's own extras to
 * CommonOnlinePayActivity under request 6009. A paid result is passed to
 * CourseDetailPresenter.purchaseCourse. When the presenter then calls restartCourseDetail, the
 * screen returns RESULT_OK and closes. Course details sent by the presenter are ignored.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import android.content.Intent
import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.config.ConfigProvider
import co.valmera.app.data.model.videostore.course.CourseDetailModel
import co.valmera.app.databinding.ActivityOnlineBatchDetailBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.videostore.coursedetail.CourseDetailPresenter
import co.valmera.app.ui.common.videostore.coursedetail.CourseDetailView
import co.valmera.app.ui.common.videostore.webview.StoreCommonWebViewFragment
import co.valmera.app.utils.CurrencyFormatter
import javax.inject.Inject

/**
 * A batch of a store course not bought yet (PARAM_BATCH_CODE, PARAM_TITLE): its store page, whose sampled contents
 * preview, and Buy now for the course's price (PARAM_AMOUNT of PARAM_COURSE_ID) through the course's checkout;
 * RESULT_OK once bought.
 */
class ContentActivity : BaseActivity(), CourseDetailView {

    @Inject
    lateinit var presenter: CourseDetailPresenter<CourseDetailView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityOnlineBatchDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Without a batch code the screen closes before injection, so presenter stays
        // uninitialised; onDestroy checks for this before detaching.
        val batchCode = intent.getStringExtra("PARAM_BATCH_CODE") ?: return finish()
        activityComponent.inject(this)
        presenter.attachView(this)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = intent.getStringExtra("PARAM_TITLE")
        // The label reads PARAM_DISPLAY_AMOUNT, not PARAM_AMOUNT. A missing extra shows a price of
        // 0.
        binding.tvPrice.text = getString(R.string.buy_now_for_string,
            CurrencyFormatter.getInstance().formatPrice(intent.getFloatExtra("PARAM_DISPLAY_AMOUNT", 0f).toString()))
        binding.tvPrice.setOnClickListener {
            // putExtras(intent) copies every extra this screen received, so the checkout also gets
            // the title, batch code and amounts. A missing course id is sent as the string -1.
            startActivityForResult(Intent(this, CommonOnlinePayActivity::class.java).putExtras(intent)
                .putExtra("PARAM_ID", intent.getIntExtra("PARAM_COURSE_ID", -1).toString()).putExtra("PARAM_ID_LABEL", "courseId"), 6009)
        }
        // The page is added only on a fresh start. After recreation the fragment manager restores
        // the existing page, and replacing it would load the page again.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().replace(R.id.fragment_container,
            StoreCommonWebViewFragment.newInstance("${ConfigProvider.getBaseUrl()}pages/store/batches/$batchCode", 1)).commit()
    }

    /** A paid checkout records the purchase as the course's Buy now does. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        val paymentId = resultData?.getStringExtra("PARAM_RAZORPAY_ID")
        // All three checks must hold, so a cancelled checkout or one without a payment id records
        // nothing. The amount comes from the checkout's result data and defaults to 0.
        if (requestCode == 6009 && resultCode == RESULT_OK && paymentId != null)
            presenter.purchaseCourse(intent.getIntExtra("PARAM_COURSE_ID", -1), paymentId, resultData.getLongExtra("PARAM_AMOUNT", 0L))
    }

    /**
     * This screen shows no course details, so the presenter's detail result is dropped.
     */
    override fun showCourseDetail(model: CourseDetailModel?) {}

    override fun showError(message: String) = onError(message)

    /**
     * The presenter calls this; here it ends the screen with RESULT_OK for the activity that
     * opened it.
     */
    override fun restartCourseDetail() {
        setResult(RESULT_OK)
        finish()
    }

    override fun onDestroy() {
        if (::presenter.isInitialized) presenter.detachView()
        super.onDestroy()
    }
}
