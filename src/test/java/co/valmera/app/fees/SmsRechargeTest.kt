/*
 * Tests SmsRechargeActivity, which serves both SMS and live-class recharges depending on its
 * "live" extra. open waits until the left count shows text before a test clicks anything. Payment
 * leaves through CommonOnlinePayActivity, built from the started intent. Whether checkout finishes
 * at once depends on payOnline being called before the screen opens. Its result is relayed back by
 * hand, after which the recharge screen books the credits on the server.
 */
package co.valmera.app.fees

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** SMS and live-class recharges: prices from the server, quick adds, the payment screen and the credits booked. */
@RunWith(RobolectricTestRunner::class)
class SmsRechargeTest : FeesTestSupport() {

    @Before
    fun setUp() = startSignedIn()

    /**
     * payNothing runs after every test, whichever mode payOnline set during it.
     */
    @After
    fun tearDown() = payNothing()

    private fun open(live: Boolean): SmsRechargeActivity {
        val screen = Robolectric.buildActivity(SmsRechargeActivity::class.java,
            Intent(app, SmsRechargeActivity::class.java).putExtra("live", live)).setup().get()
        // An empty tv_left_count means the screen has not loaded yet, so tests start only once it
        // has text.
        waitFor { screen.text(R.id.tv_left_count).isNotEmpty() }
        return screen
    }

    private fun SmsRechargeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun SmsRechargeActivity.click(id: Int) = findViewById<TextView>(id).performClick()

    @Test
    fun smsRechargeReachesTheGatewayWhichAnswersUnpaid() {
        val screen = open(false)
        assertEquals("0", screen.text(R.id.tv_left_count))
        screen.click(R.id.btn_recharge)
        // Recharging with a zero count is refused with a toast.
        assertEquals(app.getString(R.string.select_non_zero_value), ShadowToast.getTextOfLatestToast())
        screen.click(R.id.tv_add_third)
        screen.click(R.id.tv_add_first)
        // The quick adds sum into the count box: the third plus the first gives 3000.
        assertEquals("3000", screen.text(R.id.et_recharge_count))
        screen.click(R.id.btn_recharge)
        val request = shadowOf(screen).nextStartedActivityForResult
        // 3000 SMS at 20 paise with 18% tax: 60000 + 10800 paise.
        assertEquals(70800L, request.intent.getLongExtra("PARAM_AMOUNT", 0))
        val checkout = Robolectric.buildActivity(CommonOnlinePayActivity::class.java, request.intent).setup().get()
        assertTrue(checkout.binding.tvStatus.text.startsWith("Payment not completed"))
        // Without payOnline the checkout screen stays open on its unpaid status.
        assertFalse(checkout.isFinishing)
    }

    @Test
    fun aPaidLiveRechargeAddsTheHours() {
        payOnline()
        val screen = open(true)
        assertEquals("0 hrs", screen.text(R.id.tv_left_count))
        screen.findViewById<EditText>(R.id.et_recharge_count).setText("5")
        screen.click(R.id.btn_recharge)
        // 5 is under the live minimum of 10 and is refused.
        assertEquals("The minimum recharge is 10", ShadowToast.getTextOfLatestToast())
        screen.click(R.id.tv_add_third)
        // The third quick add raises the typed 5 to 45, above the minimum.
        assertEquals("45", screen.text(R.id.et_recharge_count))
        screen.click(R.id.btn_recharge)
        val request = shadowOf(screen).nextStartedActivityForResult
        val checkout = Robolectric.buildActivity(CommonOnlinePayActivity::class.java, request.intent).setup().get()
        // With payOnline the checkout finishes straight away. Its result code and intent are
        // passed back to the recharge screen unchanged.
        assertTrue(checkout.isFinishing)
        shadowOf(screen).receiveResult(request.intent, shadowOf(checkout).resultCode, shadowOf(checkout).resultIntent)
        waitFor { screen.isFinishing }
        assertEquals(app.getString(R.string.live_stream_recharge_success), ShadowToast.getTextOfLatestToast())
        // The 45 hours are booked on organisation 101.
        assertEquals(45L, server.store.get("organisations", 101).get("liveHours").asLong)
    }
}
