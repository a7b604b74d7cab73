/*
 * Tests the wallet screens against the stub server. WalletActivity adds money through an order and
 * CommonOnlinePayActivity. CommonRechargeActivity buys SMS, email or live credits from the wallet
 * balance or online. TransactionsHistoryActivity lists and filters transactions and downloads
 * receipts. setUp signs in the premium tutor and marks the wallet as enabled before any screen
 * opens. A test calls payOnline to make checkout succeed at once, or leaves it out so checkout
 * reports unpaid. Screens started for a result are built from the popped intent, and their result
 * is relayed by hand. Amounts in payment intents are in paise, one hundred to the rupee.
 */
package co.valmera.app.fees

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.RadioButton
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.tutor.commonrecharge.CommonRechargeActivity
import co.valmera.app.ui.tutor.wallet.PaymentStatusBottomSheet
import co.valmera.app.ui.tutor.wallet.TransactionsHistoryActivity
import co.valmera.app.ui.tutor.wallet.WalletViewModel
import co.valmera.app.ui.tutor.wallet.WalletActivity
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

/** The wallet: adding money through the payment screen, paying for credits from it, the tabbed recharge, the history. */
@RunWith(RobolectricTestRunner::class)
class WalletTest : FeesTestSupport() {

    @Before
    fun setUp() {
        startSignedIn()
        // Stored as organisation details JSON with isWalletEnabled 1, before any wallet screen is
        // built.
        app.dataManager.setOrganizationDetailsJson("{\"isWalletEnabled\":1}")
    }

    @After
    fun tearDown() = payNothing()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.click(id: Int) = findViewById<TextView>(id).performClick()

    /**
     * Seeds tutor 201's wallet directly in the store, so a test can start with money in it.
     */
    private fun storeWallet(balance: Double) = server.store.insert("wallets", JsonObject().apply {
        addProperty("userId", 201)
        addProperty("balance", balance)
    })

    /** Waits for the screen's wallet balance (its prices come first: [openRecharge]). */
    private fun CommonRechargeActivity.walletLoaded() =
        waitFor { ViewModelProvider(this).get(WalletViewModel::class.java).walletBalanceLiveData.value?.status == ResourceStatus.SUCCESS }

    private fun openRecharge(type: String? = null): CommonRechargeActivity {
        val intent = Intent(app, CommonRechargeActivity::class.java)
        // PARAM_TYPE_PRE_SELECTED picks the opening tab, such as "live" or "email". Without it the
        // screen recharges SMS, as creditsArePaidFromTheWallet shows.
        type?.let { intent.putExtra("PARAM_TYPE_PRE_SELECTED", it) }
        val screen = Robolectric.buildActivity(CommonRechargeActivity::class.java, intent).setup().get()
        // A filled first quick-add label marks the prices as loaded.
        waitFor { screen.text(R.id.tv_add_first).isNotEmpty() }
        return screen
    }

    @Test
    fun addingMoneyReachesTheGatewayWhichAnswersUnpaid() {
        val screen = Robolectric.buildActivity(WalletActivity::class.java).setup().get()
        waitFor { screen.text(R.id.tv_wallet_balance).isNotEmpty() }
        assertTrue(screen.text(R.id.tv_wallet_balance).endsWith("0"))
        // No amount: the server refuses the order and no payment opens.
        screen.click(R.id.btn_add_money)
        // The refused order shows as ERROR in the create-order LiveData, and no payment screen is
        // started.
        waitFor { screen.viewModel.getCreateOrderLiveData().value?.status == ResourceStatus.ERROR }
        assertNull(shadowOf(screen).nextStartedActivityForResult)
        // With only "." in the box the quick adds still count from nothing: 1000 + 5000 gives
        // "6000".
        screen.findViewById<EditText>(R.id.et_amount).setText(".")
        screen.click(R.id.tv_add_1000)
        screen.click(R.id.tv_add_5000)
        assertEquals("6000", screen.text(R.id.et_amount))
        screen.click(R.id.btn_add_money)
        waitFor { shadowOf(screen).peekNextStartedActivityForResult() != null }
        val request = shadowOf(screen).nextStartedActivityForResult
        // 6000 rupees goes to the gateway as 600000 paise, while the order waits on the server as
        // pending.
        assertEquals(600000L, request.intent.getLongExtra("PARAM_AMOUNT", 0))
        assertEquals("pending", server.store.find("walletOrders", null).single().get("status").asString)
        val checkout = Robolectric.buildActivity(CommonOnlinePayActivity::class.java, request.intent).setup().get()
        assertTrue(checkout.binding.tvStatus.text.startsWith("Payment not completed"))
        // The tutor gives up on the payment screen: the wallet shows the failure, with a retry.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        // idle() runs pending main-looper work, so the status sheet has been added before it is
        // looked up by tag.
        idle()
        val sheet = screen.supportFragmentManager.findFragmentByTag("PaymentStatusBottomSheet") as PaymentStatusBottomSheet
        assertEquals(app.getString(R.string.payment_failed), sheet.requireView().findViewById<TextView>(R.id.tv_status_title).text)
        // The cancelled payment leaves the wallet at 0.
        assertEquals(0.0, server.store.find("wallets", null).single().get("balance").asDouble, 0.0)
    }

    @Test
    fun aPaidTopUpPutsTheMoneyInTheWallet() {
        payOnline()
        val screen = Robolectric.buildActivity(WalletActivity::class.java).setup().get()
        waitFor { screen.text(R.id.tv_wallet_balance).isNotEmpty() }
        screen.click(R.id.tv_add_1000)
        screen.click(R.id.btn_add_money)
        waitFor { shadowOf(screen).peekNextStartedActivityForResult() != null }
        val request = shadowOf(screen).nextStartedActivityForResult
        val checkout = Robolectric.buildActivity(CommonOnlinePayActivity::class.java, request.intent).setup().get()
        // The checkout's own result code and intent are relayed to the wallet screen. The screen
        // then shows the success sheet, and the server holds 1000 with the order marked success.
        shadowOf(screen).receiveResult(request.intent, shadowOf(checkout).resultCode, shadowOf(checkout).resultIntent)
        waitFor { screen.supportFragmentManager.findFragmentByTag("PaymentStatusBottomSheet") != null }
        val sheet = screen.supportFragmentManager.findFragmentByTag("PaymentStatusBottomSheet") as PaymentStatusBottomSheet
        assertEquals(app.getString(R.string.payment_successful), sheet.requireView().findViewById<TextView>(R.id.tv_status_title).text)
        assertEquals(1000.0, server.store.find("wallets", null).single().get("balance").asDouble, 0.0)
        assertEquals("success", server.store.find("walletOrders", null).single().get("status").asString)

        // The top-up's receipt downloads from the history.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val history = Robolectric.buildActivity(TransactionsHistoryActivity::class.java).setup().get()
        val list = history.findViewById<RecyclerView>(R.id.rv_transactions)
        waitFor { list.adapter!!.itemCount == 1 }
        list.row(0).findViewById<TextView>(R.id.tv_download_receipt).performClick()
        val receipt = downloadedReceipt(history)
        // The receipt text is also the assertion message, so a failure prints it.
        assertTrue(receipt, receipt.contains("Wallet top-up\nBuyer: Asha Rao") && receipt.contains("Amount: 1000.00"))
    }

    @Test
    fun creditsArePaidFromTheWallet() {
        storeWallet(200.0)
        val screen = openRecharge()
        screen.walletLoaded()
        // Recharging with nothing chosen is refused with a toast.
        screen.click(R.id.btn_recharge)
        assertEquals(app.getString(R.string.select_non_zero_value), ShadowToast.getTextOfLatestToast())
        screen.click(R.id.tv_add_first)
        screen.click(R.id.tv_add_first)
        // 1000 SMS at 20 paise with 18% tax: ₹236, more than the ₹200 in the wallet.
        assertEquals("1000", screen.text(R.id.et_quantity))
        // ₹236 is over ₹200, so the sheet offers to add money and pay instead of paying from the
        // wallet.
        screen.click(R.id.btn_recharge)
        var sheet = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.add_money_and_pay), sheet.findViewById<TextView>(R.id.btn_pay).text.toString())
        sheet.dismiss()
        // Clearing and then one quick add leave 500 SMS. That is 10000 paise plus 18%, 11800 paise
        // or ₹118, which the ₹200 wallet covers.
        screen.click(R.id.tv_clear)
        screen.click(R.id.tv_add_first)
        screen.click(R.id.btn_recharge)
        sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<TextView>(R.id.btn_pay).performClick()
        waitFor { screen.isFinishing }
        assertEquals(app.getString(R.string.sms_recharge_success), ShadowToast.getTextOfLatestToast())
        assertEquals(500L, server.store.get("organisations", 101).get("smsCredits").asLong)
        // ₹200 − ₹118 leaves ₹82 in the wallet, and 500 SMS credits are booked on organisation
        // 101.
        assertEquals(82.0, server.store.find("wallets", null).single().get("balance").asDouble, 0.001)
    }

    @Test
    fun aPaidEmailRechargeAddsTheCreditsAndLiveQuickAddsMatchTheirLabels() {
        payOnline()
        val live = openRecharge("live")
        live.click(R.id.tv_add_third)
        // On the live tab the third quick add's label matches the quantity it puts in: "+ 40" and
        // 40.
        assertEquals("+ 40", live.text(R.id.tv_add_third))
        assertEquals("40", live.text(R.id.et_quantity))

        val screen = openRecharge("email")
        screen.click(R.id.tv_add_second)
        assertEquals("1000", screen.text(R.id.et_quantity))
        screen.click(R.id.btn_recharge)
        // The wallet holds nothing, so the payment goes online.
        val request = shadowOf(screen).nextStartedActivityForResult
        // 1000 emails come to 11800 paise: 10000 plus 18% tax, so 10 paise each before tax.
        assertEquals(11800L, request.intent.getLongExtra("PARAM_AMOUNT", 0))
        val checkout = Robolectric.buildActivity(CommonOnlinePayActivity::class.java, request.intent).setup().get()
        shadowOf(screen).receiveResult(request.intent, shadowOf(checkout).resultCode, shadowOf(checkout).resultIntent)
        waitFor { screen.isFinishing }
        assertEquals(app.getString(R.string.email_recharge_success), ShadowToast.getTextOfLatestToast())
        assertEquals(1000L, server.store.get("organisations", 101).get("emailCredits").asLong)
    }

    @Test
    fun theHistoryFiltersByTypeAndReloadsWhenTheFilterIsCleared() {
        // Two rows for tutor 201 are stored, each with an empty receipt URL. Type 1 becomes a
        // credit of 500 and the other a debit of 10.
        for ((type, units) in listOf(1 to 500L, 5 to 10L)) {
            server.store.insert("walletTransactions", JsonObject().apply {
                addProperty("userId", 201)
                addProperty("type", if (type == 1) "credit" else "debit")
                addProperty("amount", units.toDouble())
                addProperty("description", "row $type")
                addProperty("receiptUrl", "")
            })
        }
        val screen = Robolectric.buildActivity(TransactionsHistoryActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rv_transactions)
        waitFor { list.adapter!!.itemCount == 2 }
        assertEquals(2, list.adapter!!.itemCount)
        // The filter first narrows to debits, which is one row, then goes back to all, which must
        // reload both rows.
        for ((type, rows) in listOf(R.id.rb_debit to 1, R.id.rb_all to 2)) {
            shadowOf(screen).clickMenuItem(R.id.option_1)
            idle()
            // option_1 opens the filter as a fragment tagged TRANSACTION_FILTER, and idle lets it
            // be added before it is looked up.
            val filter = screen.supportFragmentManager.findFragmentByTag("TRANSACTION_FILTER")!!.requireView()
            filter.findViewById<RadioButton>(type).performClick()
            filter.findViewById<TextView>(R.id.btn_apply).performClick()
            waitFor { list.adapter!!.itemCount == rows }
            assertEquals(rows, list.adapter!!.itemCount)
        }
        // With an empty receiptUrl the download gives the not-generated-yet toast instead of a
        // file.
        list.row(0).findViewById<TextView>(R.id.tv_download_receipt).performClick()
        assertEquals(app.getString(R.string.receipt_not_generated_yet), ShadowToast.getTextOfLatestToast())
    }
}
