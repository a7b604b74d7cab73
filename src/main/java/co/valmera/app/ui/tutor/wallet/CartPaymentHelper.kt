package co.valmera.app.ui.tutor.wallet

import android.content.Context
import android.content.Intent
import co.valmera.app.R
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity

/** Opens the payment screen for an order and names what a payment status sheet tells its screen. */
object CartPaymentHelper {

    /** The payment of [amount] paise for the order [orderId]; a paid order comes back with PARAM_ID = [orderId]. */
    @JvmStatic
    fun createIntent(context: Context, orderId: String?, amount: Long?): Intent =
        Intent(context, CommonOnlinePayActivity::class.java).putExtra("PARAM_AMOUNT", amount ?: 0L)
            .putExtra("PARAM_ID", orderId).putExtra("PARAM_ID_LABEL", context.getString(R.string.add_money_to_wallet))

    interface PaymentStatusCallback {
        fun onRetry()
        fun onSuccess()
        fun onDismiss() {}

        /** The payment is still pending: the screen warns that the balance may take a while. */
        fun onShowWarning() {}
    }
}
