/*
 * Tests the student's path from the home card to payment, with and without coupons, against the
 * test server. setUp stores one course priced 1100 with a discount of 100. tutorMakes() signs in
 * as tutor 201 and saves a public coupon through the coupon course screen. studentHome() signs in
 * as student 202, opens the course until the server records it as recent, and returns the home's
 * sticky card. buy() taps its button and builds the payment screen that was started, if there is
 * one. Orders and purchases are checked in the server's store.
 */
package co.valmera.app.coupons

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.valmera.app.ui.common.videostore.coursedetail.CourseDetailActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class CheckoutCouponTest : TestSupport() {

    /**
     * Id of the course stored in setUp; the tests and studentHome read it.
     */
    private var course = 0

    @Before
    fun setUp() {
        startServer()
        course = server.store.insert("storeCourses", JsonObject().apply {
            addProperty("orgId", 101)
            addProperty("name", "Physics")
            addProperty("price", 1100)
            // 1100 less the discount of 100 is the 1000 the plain buy asks for: 100000 in paise,
            // shown as ₹1,000.00.
            addProperty("discount", 100)
        }).get("id").asInt
    }

    @After
    fun tearDown() = payNothing()

    /** A public coupon for all courses, saved from the last create step as the tutor makes it. */
    private fun tutorMakes(code: String, discountType: String, amount: Float) {
        signIn(201)
        // The coupon goes to the screen as Gson JSON in the PARAM_COUPON_BUNDLE extra.
        val bundle = Gson().toJson(CouponCreateModel().apply {
            name = "Offer $code"
            this.code = code
            couponType = "PUBLIC"
            totalLimit = 100
            userLimit = 1
            setDiscountType(discountType)
            setCreditMode("DISCOUNT")
            setAmount(amount)
            setMaxAmount(-1f)
            // The start time is one second in the past, so the coupon is already current when the
            // student buys right after.
            setStartDateTime((System.currentTimeMillis() - 1000).toString())
            setEndDateTime("-1")
            setMinimumCartValueAllowed(1f)
            setActive(true)
        })
        Robolectric.buildActivity(CouponCourseDetails::class.java, Intent(app, CouponCourseDetails::class.java)
            .putExtra("PARAM_COUPON_BUNDLE", bundle).putExtra("PARAM_COUPON_TYPE", "PUBLIC_STUDENT_ALL_COURSES")).setup().get().apply {
            // Next is pressed only after the rows have loaded, and the helper returns only once
            // the screen is finishing.
            waitFor { rowsAdapter.itemCount > 0 }
            binding.nextButton.performClick()
            waitFor { isFinishing }
        }
    }

    /** The student looked at the course, and his home shows its card. */
    private fun studentHome(): View {
        signIn(202)
        Robolectric.buildActivity(CourseDetailActivity::class.java, Intent(app, CourseDetailActivity::class.java).putExtra("PARAM_COURSE_ID", course)).setup()
        // The home is opened only after the server has stored recentCourseId for user 202.
        waitFor { server.store.get("users", 202).has("recentCourseId") }
        val card = Robolectric.buildActivity(StudentHomeActivity::class.java).setup().get().findViewById<View>(R.id.sticky_card)
        waitFor { card.visibility == View.VISIBLE }
        return card
    }

    /** Buy now on the card: the payment screen it opens, or null. */
    private fun buy(card: View): CommonOnlinePayActivity? {
        card.findViewById<View>(R.id.tv_cta).performClick()
        // startedScreen gives null when no payment screen was started, which is how a refused
        // checkout shows up as a null buy.
        return startedScreen(CommonOnlinePayActivity::class.java)?.let { Robolectric.buildActivity(CommonOnlinePayActivity::class.java, it).setup().get() }
    }

    private fun orders() = server.store.find("storeOrders", null).map { it.get("amount").asLong }

    /** The store page the home opened in its web screen, as the web view loads it from its address. */
    private fun storePage(): String {
        val screen = Robolectric.buildActivity(OnlineBatchDetailActivity::class.java, startedScreen(OnlineBatchDetailActivity::class.java)).setup().get()
        // The page text is whatever the server returns for the address the web view last loaded.
        return URL(shadowOf(screen.findViewById<WebView>(R.id.web_view)).lastLoadedUrl).readText()
    }

    @Test
    fun aCancelledCheckoutBuysNothingAndAPaidOneBuysTheCourseOnItsCompletePage() {
        val card = studentHome()
        val home = card.context as StudentHomeActivity
        val unpaid = buy(card)!!
        // For a cancel, the home receives RESULT_CANCELED with no data, the store page reports
        // nothing bought, and the card stays visible.
        shadowOf(home).receiveResult(unpaid.intent, Activity.RESULT_CANCELED, null)
        assertTrue(storePage().contains("nothing was bought"))
        assertEquals(View.VISIBLE, card.visibility)

        // payOnline() comes before the second buy so that this checkout completes, and the payment
        // screen's own result code and data are handed back to the home.
        payOnline()
        val paid = buy(card)!!
        shadowOf(home).receiveResult(paid.intent, shadowOf(paid).resultCode, shadowOf(paid).resultIntent)
        assertTrue(storePage().contains("You have bought Physics"))
        assertEquals(View.GONE, card.visibility)
        // Each order keeps the organisation's gateway the checkout took; only the paid one bought the course.
        assertEquals(listOf("created" to "rzp", "paid" to "rzp"), server.store.find("storeOrders", null).map { it.get("status").asString to it.get("gatewayCode").asString })
        assertEquals(listOf(course.toLong()), server.store.find("storePurchases", null).map { it.get("courseId").asLong })
    }

    @Test
    fun buyAsksThePriceLessTheBestCouponAndAnUnknownCouponIsRefused() {
        val plain = buy(studentHome())!!
        // Amounts are in paise: 1000 rupees is 100000.
        assertEquals(100000L, plain.amount)
        assertEquals("₹1,000.00", plain.binding.tvAmount.text.toString())

        tutorMakes("FLAT150", "FLAT", 150f)
        var card = studentHome()
        // A flat 150 off 1000 shows as ₹850 on the card and asks 85000 paise at checkout.
        assertEquals("₹850", card.findViewById<TextView>(R.id.tv_emblem).text.toString())
        assertEquals(85000L, buy(card)!!.amount)

        tutorMakes("SAVE20", "PERCENTAGE", 20f)
        card = studentHome()
        // With both coupons stored, 20 percent of 1000 is 200 off, which beats the flat 150, so
        // 80000 is asked.
        assertEquals(80000L, buy(card)!!.amount)
        // Each buy so far created one order, in this order: plain, flat, then percentage.
        assertEquals(listOf(100000L, 85000L, 80000L), orders())

        // The tutor makes the coupon inactive while the card is on the student's home: the server refuses it, no order is made.
        card = studentHome()
        signIn(201)
        // As the tutor, the coupon details are opened by code. The make-inactive row is clicked
        // once it shows, and the alert's positive button confirms.
        val details = Robolectric.buildActivity(CouponDetails::class.java, Intent().putExtra("PARAM_COUPON_CODE", "SAVE20")).setup().get()
        waitFor { details.findViewById<View>(R.id.llMakeInactive).isShown }
        details.findViewById<View>(R.id.llMakeInactive).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until the stored coupon's active flag is false before the student tries to buy.
        waitFor { server.store.findOne("coupons") { it.get("code").asString == "SAVE20" }!!.get("active").asBoolean.not() }
        signIn(202)
        // The card loaded while the coupon was active, so buy now gets no payment screen and
        // returns null, and a toast gives the reason.
        assertNull(buy(card))
        assertEquals("This coupon is not active", ShadowToast.getTextOfLatestToast())
        // Still three orders: the refused attempt created none.
        assertEquals(3, orders().size)
    }
}
