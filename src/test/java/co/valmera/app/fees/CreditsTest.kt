/*
 * Each test seeds coin entries in the test server's store, opens the credit screen through the
 * deeplink resolver, and waits for its history list to fill. It then checks the balance and a
 * history row, and presses the help button. That button opens the redeem sheet only when the
 * balance is high enough. Redeeming is checked against the coins table and the organisation's SMS
 * credits.
 */
package co.valmera.app.fees

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.creditmanagement.CreditManagementActivity
import co.valmera.app.ui.common.creditmanagement.SmsRechargeBottomSheet
import co.valmera.app.utils.DeeplinkNavigator
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Coins: the balance and history from the server, the minimum to redeem, and coins redeemed for SMS. */
@RunWith(RobolectricTestRunner::class)
class CreditsTest : FeesTestSupport() {

    @Before
    fun setUp() = startSignedIn()

    /**
     * Adds one coins entry for user 201 on each call. So earn(150) then earn(100) gives two
     * history rows and a balance of 250.
     */
    private fun earn(coins: Int) = server.store.insert("coins", JsonObject().apply {
        addProperty("userId", 201); addProperty("title", "Referred a friend"); addProperty("coins", coins)
    })

    private fun open(): CreditManagementActivity {
        // As the drawer's Coins row opens it.
        val screen = Robolectric.buildActivity(CreditManagementActivity::class.java, DeeplinkNavigator.resolveIntent(app,
            DeeplinkModel().apply { screen = "SCREEN_CREDITS" })).setup().get()
        // This wait needs at least one coins entry, so earn must run before open.
        waitFor { screen.findViewById<RecyclerView>(R.id.rv_credit_history).adapter!!.itemCount > 0 }
        return screen
    }

    @Test
    fun fewCoinsCannotBeRedeemed() {
        earn(60)
        val screen = open()
        assertEquals("60", screen.findViewById<TextView>(R.id.tv_coins).text.toString())
        // The row is dated as the server sends it, the day the coins came.
        val row = screen.findViewById<RecyclerView>(R.id.rv_credit_history).row(0)
        // Compares against today's date in Locale.US, so the seeded row must carry the day this
        // test ran.
        assertEquals(SimpleDateFormat("dd MMM yyyy", Locale.US).format(Date()),
            row.findViewById<TextView>(android.R.id.text2).text.toString())
        screen.findViewById<View>(R.id.button_help).performClick()
        // A balance of 60 opens no sheet, unlike the 250 in the next test.
        assertNull(screen.supportFragmentManager.findFragmentByTag("SmsRechargeBottomSheet"))
    }

    @Test
    fun redeemedCoinsBecomeSms() {
        earn(150)
        earn(100)
        val screen = open()
        screen.findViewById<View>(R.id.button_help).performClick()
        waitFor { screen.supportFragmentManager.findFragmentByTag("SmsRechargeBottomSheet") != null }
        val sheet = screen.supportFragmentManager.findFragmentByTag("SmsRechargeBottomSheet") as SmsRechargeBottomSheet
        // 300 is more than the 250 balance. The error text is built from 100 and 250, the latter
        // being 150 + 100.
        sheet.input.setText("300")
        sheet.redeem.performClick()
        assertEquals(app.getString(R.string.redeem_coins_info, 100, 250), sheet.input.error.toString())
        sheet.input.setText("200")
        sheet.redeem.performClick()
        // Three entries means the two earned ones plus one written for the redemption.
        waitFor { server.store.find("coins", null).size == 3 }
        // Redeeming 200 coins gave organisation 101 a balance of 100 SMS credits.
        assertEquals(100L, server.store.get("organisations", 101).get("smsCredits").asLong)
    }
}
