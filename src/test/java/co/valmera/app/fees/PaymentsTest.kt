/*
 * Drives PaymentsActivity for a tutor and for a student against the stub server. Each test signs
 * in its own way: the first leaves the tutor's plan unpaid, the second uses startSignedIn, and the
 * third signs in student 202. Records come from storeRecord, so the tab lists and totals are
 * computed from those instalments. Payment goes from PaymentsActivity to PayFeeActivity to
 * CommonOnlinePayActivity, and each next screen is built by hand from the intent the previous one
 * started.
 */
package co.valmera.app.fees

import android.app.Activity
import android.content.Intent
import android.view.View
import co.valmera.app.R
import co.valmera.app.tapDrawerRow
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.student.payfee.PayFeeActivity
import co.valmera.app.ui.tutor.feemanagement.PaymentsActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The fee tabs as tutors and students reach them: premium gate, lists and totals computed from records, paying. */
@RunWith(RobolectricTestRunner::class)
class PaymentsTest : FeesTestSupport() {

    private fun open() = Robolectric.buildActivity(PaymentsActivity::class.java).setup().get()

    @Test
    fun aTutorWhosePlanIsUnpaidIsTurnedAwayFromTheDrawersFeeManagement() {
        startServer()
        signIn(201)
        // The drawer row starts PaymentsActivity, and startedScreen gives that started intent, so
        // the screen runs as the drawer opened it.
        tapDrawerRow(Robolectric.buildActivity(HomeActivity::class.java).setup(), "Fee management")
        val screen = Robolectric.buildActivity(PaymentsActivity::class.java, startedScreen(PaymentsActivity::class.java)).setup().get()
        // Without setPremium the screen closes itself with the premium-only message.
        waitFor { screen.isFinishing }
        assertTrue(screen.isFinishing)
        assertEquals(app.getString(R.string.premium_only_access), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun premiumTutorSeesDueAndUpcomingFees() {
        startSignedIn()
        // The symbol is set before opening, so amounts format as "₹4,000".
        app.dataManager.setCurrencySymbol("₹")
        // One instalment is long past and one falls in the year 2999. Whatever the test date, the
        // first is unpaid and the second upcoming.
        storeRecord("Term 1", 202, listOf(3000 to "2020-01-10", 4000 to "2999-01-10"))
        val screen = open()
        waitFor { screen.pagerAdapter != null && screen.upcomingFragment.upcomingAdapter?.itemCount == 1 && screen.unpaidFragment.upcomingAdapter?.itemCount == 1 }
        // A tutor gets four tabs; the student test below sees three.
        assertEquals(4, screen.pagerAdapter.count)
        assertEquals("₹4,000", screen.upcomingFragment.binding.tvAmount.text.toString())
        assertEquals("₹3,000", screen.unpaidFragment.binding.tvAmount.text.toString())
    }

    @Test
    fun aStudentSeesOwnFeesAndTheGatewayAnswersUnpaid() {
        startServer()
        signIn(202)
        storeRecord("Term 1", 202, listOf(5000 to "2999-03-01"))
        val screen = open()
        waitFor { screen.pagerAdapter != null && screen.upcomingFragment.upcomingAdapter?.itemCount == 1 }
        assertEquals(3, screen.pagerAdapter.count)
        // The first row's checkbox is clicked, then getSelectedTransactions is read on the
        // upcoming adapter. That one transaction is passed on as PARAM_TRANSACTIONS.
        val selected: ArrayList<FeeTransaction> = ArrayList(listOf(screen.upcomingFragment.upcomingAdapter.run {
            // Ticks the row as the student would.
            val row = screen.upcomingFragment.binding.rvUnpaidUpcoming.row(0)
            row.findViewById<View>(R.id.cb_select).performClick()
            getSelectedTransactions()[0]
        }))
        val pay = Robolectric.buildActivity(PayFeeActivity::class.java,
            Intent(app, PayFeeActivity::class.java).putParcelableArrayListExtra("PARAM_TRANSACTIONS", selected)).setup().get()
        pay.binding.btnPay.performClick()
        val request = shadowOf(pay).nextStartedActivityForResult
        // 5000 becomes 500000 in the payment intent, the amount times 100, as in the paise sums of
        // SmsRechargeTest.
        assertEquals(500000L, request.intent.getLongExtra("PARAM_AMOUNT", 0))
        val checkout = Robolectric.buildActivity(CommonOnlinePayActivity::class.java, request.intent).setup().get()
        assertTrue(checkout.binding.tvStatus.text.startsWith("Payment not completed"))
        // Sending RESULT_CANCELED back to the pay screen stands for the student leaving the
        // gateway.
        shadowOf(pay).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.fee_payment_not_completed), pay.binding.tvStatus.text.toString())
        // The cancelled payment leaves the stored instalment unpaid.
        assertEquals(0, server.store.find("feeRecords", null)[0].getAsJsonArray("instalments")[0].asJsonObject.get("isPaid").asInt)
    }
}
