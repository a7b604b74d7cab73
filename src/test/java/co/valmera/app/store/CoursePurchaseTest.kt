package co.valmera.app.store

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.videostore.coursedetail.CourseDetailActivity
import co.valmera.app.ui.tutor.feemanagement.downloadreceipt.DownloadPaymentReceiptService
import co.valmera.app.utils.DeeplinkNavigator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URL

/**
 * A student buys a listed course: unpaid through the gateway stand-in nothing is bought; with the gateway switched to
 * paid (tests alone do) the course is bought for its price and its receipt downloads from the server.
 */
@RunWith(RobolectricTestRunner::class)
class CoursePurchaseTest : StoreTestSupport() {

    @Before
    fun setUp() {
        startServer()
        signIn(202)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() {
        payNothing()
        stopServer()
    }

    /** The course as a listing's row opens it (or as the course reopens itself once bought). */
    private fun open(courseId: Long, intent: Intent? = null): CourseDetailActivity {
        val course = Robolectric.buildActivity(CourseDetailActivity::class.java, intent
            ?: DeeplinkNavigator.resolveIntent(app, DeeplinkModel().apply { screen = "COURSE_DETAILS"; paramOne = courseId.toString() })).setup().get()
        waitFor { course.findViewById<TextView>(if (intent == null) R.id.btn_buy_now else R.id.tv_download_receipt).hasOnClickListeners() }
        return course
    }

    /** The receipt the course's Download receipt hands the download service, fetched from where it points. */
    private fun receipt(course: CourseDetailActivity): String {
        course.findViewById<TextView>(R.id.tv_download_receipt).performClick()
        assertEquals(app.getString(R.string.receipt_being_downloaded_check_notification), ShadowToast.getTextOfLatestToast())
        val service = shadowOf(course).nextStartedService
        Robolectric.buildService(DownloadPaymentReceiptService::class.java, service).create().startCommand(0, 1)
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val uri = shadowOf(downloads.getRequest(downloads.requestCount - 1L)).uri
        assertEquals("http", uri.scheme)
        return URL(uri.toString()).readText()
    }

    @Test
    fun anUnpaidPurchaseBuysNothingAndPaidCoursesHaveTheirReceipts() {
        val physics = course("Physics", 999f, discount = 100f)
        val chemistry = course("Chemistry", 599f)
        val unpaid = buy(open(physics))
        assertEquals(app.getString(R.string.try_again), unpaid.binding.btnPay.text.toString())
        assertTrue(server.store.find("storePurchases", null).isEmpty())

        payOnline()
        for ((id, price) in listOf(physics to "899.00", chemistry to "599.00")) {
            val course = open(id)
            buy(course)
            val bought = open(id, startedScreen(CourseDetailActivity::class.java))
            val text = receipt(bought)
            assertTrue(text, text.contains("Course: " + server.store.get("storeCourses", id).get("name").asString))
            assertTrue(text, text.contains("Amount: $price"))
        }
        assertEquals(2, server.store.find("storePurchases", null).size)
    }
}
