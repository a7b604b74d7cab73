/*
 * Follows a store course from its page to payment, first with the payment left unpaid and then,
 * after payOnline, completed. A course is bought either with Buy now or on its batch's web store
 * page, reached through the batch row, where the JavaScript bridge's openPlayer must start the
 * player. Each pay screen's result is passed back by hand up the chain of screens. A bought
 * course, reopened from its own intent, is checked for its purchase date and its downloaded
 * receipt.
 */
package co.valmera.app.store

import android.Manifest
import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.videostore.batchdetail.ContentActivity
import co.valmera.app.ui.common.videostore.coursedetail.CourseDetailActivity
import co.valmera.app.ui.common.videostore.webview.WebViewJSBridge
import co.valmera.app.utils.DateUtils2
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class CoursePurchaseTest : StoreTestSupport() {

    @Before
    fun setUp() {
        startServer()
        signIn(202)
        // Granted before each test, so code that checks for storage writing finds it allowed.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() = payNothing()

    /** The course as a listing's row opens it (or as the course reopens itself once bought). */
    private fun open(courseId: Long, intent: Intent? = null): CourseDetailActivity {
        val course = Robolectric.buildActivity(CourseDetailActivity::class.java, intent
            ?: DeeplinkNavigator.resolveIntent(app, DeeplinkModel().apply { screen = "COURSE_DETAILS"; paramOne = courseId.toString() })).setup().get()
        // The view that gets a click listener shows the page is ready: Buy now on a fresh page, or
        // the receipt link when the page is reopened after buying.
        waitFor { course.findViewById<TextView>(if (intent == null) R.id.btn_buy_now else R.id.tv_download_receipt).hasOnClickListeners() }
        return course
    }

    /** The receipt the course's Download receipt hands the download service, fetched from where it points. */
    private fun receipt(course: CourseDetailActivity): String {
        course.findViewById<TextView>(R.id.tv_download_receipt).performClick()
        // The click first confirms with a toast that the receipt is being downloaded.
        assertEquals(app.getString(R.string.receipt_being_downloaded_check_notification), ShadowToast.getTextOfLatestToast())
        return downloadedReceipt(course)
    }

    /** Buy now on the store page of the course's batch CHEM1, where Cells' preview plays; a paid page answers the course. */
    private fun buyOnBatchPage(course: CourseDetailActivity): CommonOnlinePayActivity {
        course.findViewById<RecyclerView>(R.id.rv_batches).row(0).performClick()
        // The batch row's intent is kept so the batch page's result can be handed back to the
        // course.
        val request = shadowOf(course).nextStartedActivityForResult.intent
        val batch = Robolectric.buildActivity(ContentActivity::class.java, request).setup().get()
        val web = shadowOf(batch.findViewById<WebView>(R.id.web_view))
        // The batch page loads the web store page for CHEM1 in its WebView.
        assertTrue(web.lastLoadedUrl.endsWith("/pages/store/batches/CHEM1"))
        (web.getJavascriptInterface("mobile") as WebViewJSBridge).openPlayer(pageCall("CHEM1", "Cells", "preview")!!.first)
        idle()
        // After idle, calling openPlayer on the page's "mobile" interface must have started the
        // player.
        assertTrue(startedYet(OnlineExoPlayerActivity::class.java))
        batch.findViewById<TextView>(R.id.tv_price).performClick()
        val checkout = shadowOf(batch).nextStartedActivityForResult.intent
        val pay = Robolectric.buildActivity(CommonOnlinePayActivity::class.java, checkout).setup().get()
        // Only a pay screen that has finished has a result. That result goes to the batch page,
        // which then finishes and passes its result code to the course, while an unfinished pay
        // screen is returned as it is.
        if (pay.isFinishing) {
            shadowOf(batch).receiveResult(checkout, shadowOf(pay).resultCode, shadowOf(pay).resultIntent)
            waitFor { batch.isFinishing }
            shadowOf(course).receiveResult(request, shadowOf(batch).resultCode, null)
        }
        return pay
    }

    @Test
    fun anUnpaidPurchaseBuysNothingAndPaidCoursesHaveTheirReceipts() {
        val physics = course("Physics", 999f, discount = 100f)
        val chemistry = course("Chemistry", 599f)
        batch(chemistry, "CHEM1", "Chemistry batch")
        storeContent(chemistry, "Cells", "http://127.0.0.1:$PORT/v1/health", sample = 20)
        val unpaid = buyOnBatchPage(open(chemistry))
        // Before payOnline, the pay screen offers try_again and stores no purchase.
        assertEquals(app.getString(R.string.try_again), unpaid.binding.btnPay.text.toString())
        assertTrue(server.store.find("storePurchases", null).isEmpty())

        payOnline()
        // Physics costs 999 less 100, so 899.00, and Chemistry costs 599.00.
        for ((id, price) in listOf(physics to "899.00", chemistry to "599.00")) {
            val course = open(id)
            // Physics is bought with Buy now and Chemistry through its batch page.
            if (id == physics) buy(course) else buyOnBatchPage(course)
            // The page is reopened from the intent the course page started after the purchase.
            val bought = open(id, startedScreen(CourseDetailActivity::class.java))
            // Bought today, as the course page and its receipt say.
            assertEquals(SimpleDateFormat(DateUtils2.DATE_FORMAT, Locale.getDefault()).format(Date()), bought.findViewById<TextView>(R.id.tv_receipt_date).text.toString())
            val text = receipt(bought)
            // The receipt writes the purchase date as yyyy-MM-dd in UTC, while the page uses
            // DATE_FORMAT in the default locale.
            assertTrue(text, text.contains("Date: " + SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())))
            assertTrue(text, text.contains("Course: " + server.store.get("storeCourses", id).get("name").asString))
            assertTrue(text, text.contains("Amount: $price"))
        }
        // There is one purchase per paid course, and the unpaid attempt added none.
        assertEquals(2, server.store.find("storePurchases", null).size)
    }
}
