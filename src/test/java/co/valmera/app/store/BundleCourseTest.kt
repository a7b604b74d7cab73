/*
 * Drives RecommendBundleCourseActivity as the store's checkout deeplink opens it, with Physics
 * (999) carrying Chemistry (599 less a 100 discount) as its bundle course. setUp creates both
 * courses and links them through Physics's bundleCourseIds. open builds the screen from a
 * hand-written overview JSON, and the other helpers wait for the state sheet or take the started
 * payment intent. Tests then check the submit button's total, the payment intent's extras and the
 * storeOrders and storePurchases collections.
 */
package co.valmera.app.store

import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.utils.DeeplinkNavigator
import co.valmera.app.ui.common.recommendcourse.RecommendBundleCourseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A student buys a store course with courses sold along with it: state, order total, and the (unpaid) payment. */
@RunWith(RobolectricTestRunner::class)
class BundleCourseTest : StoreTestSupport() {

    /**
     * This is the Physics course id, set in setUp and put both into the deeplink's paramOne and
     * into the overview JSON.
     */
    private var physics = 0L
    private lateinit var screen: RecommendBundleCourseActivity

    @Before
    fun setUp() {
        startServer()
        signIn(202)
        physics = course("Physics", 999f)
        val chemistry = course("Chemistry", 599f, discount = 100f)
        // Putting Chemistry's id in Physics's bundleCourseIds makes it the one row of
        // rv_bundle_courses.
        server.store.update("storeCourses", physics, JsonObject().apply { add("bundleCourseIds", JsonArray().apply { add(chemistry) }) })
    }

    @After
    fun tearDown() = payNothing()

    /** The purchase screen as the store page's checkout deeplink opens it: the course and its overview, with the states a buyer picks from. */
    private fun open() {
        // The overview carries the price (999) and the two states the sheet lists in this order,
        // Karnataka at 0 and Kerala at 1.
        val overview = """{"details":{"id":$physics,"name":"Physics","description":"Mechanics"},
            "priceDetails":{"coursePrice":999,"totalAmount":999},"states":[{"name":"Karnataka"},{"name":"Kerala"}]}"""
        val checkout = DeeplinkModel().apply { screen = "SCREEN_BUNDLE_CHECKOUT"; paramOne = physics.toString(); paramTwo = overview }
        screen = Robolectric.buildActivity(RecommendBundleCourseActivity::class.java, DeeplinkNavigator.buildIntent(app, checkout)).setup().get()
        // The screen is ready once the bundle list has its one row and the button shows more than
        // the bare pay label, for example "Pay ₹999.00".
        waitFor { bundle().adapter?.itemCount == 1 && submit().text.isNotEmpty() && submit().text != app.getString(R.string.pay) }
    }

    private fun bundle() = screen.findViewById<RecyclerView>(R.id.rv_bundle_courses)
    private fun submit() = screen.findViewById<Button>(R.id.btn_submit)

    private fun stateSheet(): BottomSheetDialog {
        // Waits until the newest dialog is a showing bottom sheet, which submit opens when the
        // user has no saved state.
        waitFor { (ShadowDialog.getLatestDialog() as? BottomSheetDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as BottomSheetDialog
    }

    private fun payIntent(): Intent {
        waitFor { shadowOf(screen).peekNextStartedActivityForResult() != null }
        // nextStartedActivityForResult takes the intent off the queue, so each call returns a
        // different start.
        return shadowOf(screen).nextStartedActivityForResult.intent
    }

    @Test
    fun studentPicksABundleCourseAndAStateAndReachesAnUnpaidPayment() {
        open()
        assertEquals("Physics", screen.findViewById<TextView>(R.id.tv_course_name).text.toString())
        assertEquals("Pay ₹999.00", submit().text.toString())
        (bundle().rows()[0] as CheckBox).isChecked = true
        // Checking Chemistry adds its 499 (599 less 100) to Physics's 999, giving 1498.
        waitFor { submit().text.toString() == "Pay ₹1498.00" }
        // With the bundle course added, the price details hold three rows.
        assertEquals(3, screen.findViewById<RecyclerView>(R.id.rv_price_details).adapter!!.itemCount)

        submit().performClick()
        // Confirming with no state chosen shows select_your_state and starts no payment.
        stateSheet().findViewById<Button>(R.id.btn_bottom)!!.performClick()
        assertEquals(app.getString(R.string.select_your_state), ShadowToast.getTextOfLatestToast())

        submit().performClick()
        val sheet = stateSheet()
        // Row 1 is Kerala, following the order of states in the overview.
        sheet.findViewById<RecyclerView>(R.id.rv_country)!!.rows()[1].performClick()
        sheet.findViewById<Button>(R.id.btn_bottom)!!.performClick()
        val pay = payIntent()
        assertEquals(CommonOnlinePayActivity::class.java.name, pay.component!!.className)
        // The amount is sent in hundredths, so 1498.00 becomes 149800.
        assertEquals(149800L, pay.getLongExtra("PARAM_AMOUNT", 0))
        assertEquals("Kerala", pay.getStringExtra("PARAM_STATE"))
        // single fails unless exactly one order was created, and its two courseIds are Physics and
        // Chemistry.
        val order = server.store.find("storeOrders", null).single()
        assertEquals(order.get("id").asString, pay.getStringExtra("PARAM_ID"))
        assertEquals(2, order.getAsJsonArray("courseIds").size())

        val payScreen = Robolectric.buildActivity(CommonOnlinePayActivity::class.java, pay).setup().get()
        // With no payment made, the pay screen offers try_again and no purchase is stored.
        assertEquals(app.getString(R.string.try_again), payScreen.findViewById<Button>(R.id.btn_pay).text.toString())
        assertTrue(server.store.find("storePurchases", null).isEmpty())
    }

    @Test
    fun aBuyerWithASavedStateGoesStraightToPaymentForTheCourseAlone() {
        // A state saved on user 202 skips the sheet, so submit goes straight to payment.
        server.store.update("users", 202, JsonObject().apply { addProperty("state", "Karnataka") })
        open()
        submit().performClick()
        val pay = payIntent()
        // No bundle course is checked, so only Physics is paid for: 999.00, sent as 99900.
        assertEquals(99900L, pay.getLongExtra("PARAM_AMOUNT", 0))
        assertEquals("Karnataka", pay.getStringExtra("PARAM_STATE"))
    }

    @Test
    fun aPaidBundleOrderGivesTheBuyerEachCourse() {
        // payOnline is called before the screen opens, and the pay screen built below gives a
        // result that is passed back with receiveResult.
        payOnline()
        server.store.update("users", 202, JsonObject().apply { addProperty("state", "Kerala") })
        open()
        (bundle().rows()[0] as CheckBox).isChecked = true
        waitFor { submit().text.toString() == "Pay ₹1498.00" }
        submit().performClick()
        val pay = payIntent()
        val payScreen = Robolectric.buildActivity(CommonOnlinePayActivity::class.java, pay).setup().get()
        shadowOf(screen).receiveResult(pay, shadowOf(payScreen).resultCode, shadowOf(payScreen).resultIntent)
        // The paid order yields two purchases, one per course, and its status becomes paid.
        waitFor { server.store.find("storePurchases", null).size == 2 }
        assertEquals("paid", server.store.find("storeOrders", null).single().get("status").asString)
        assertEquals(2, server.store.find("storePurchases", null).size)
    }
}
