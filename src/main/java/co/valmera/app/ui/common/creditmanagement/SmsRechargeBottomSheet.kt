/*
 * Lets the user redeem coins through a form that the view method builds in code: an info line, a
 * number field and a button, stacked vertically. The minimum, the coins held and the redeem
 * percent come from the arguments, so the sheet must be created through newInstance, or
 * requireArguments throws. On a click, the entered amount is checked against that range. A valid
 * amount is reported to the listener with its SMS count, and the sheet closes; an invalid one
 * marks the field with an error and keeps the sheet open.
 */
package co.valmera.app.ui.common.creditmanagement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Redeems coins for SMS credits: at least the minimum and at most the coins held; each coin buys
 * redeemPercent / 100 SMS.
 */
class SmsRechargeBottomSheet : BottomSheetDialogFragment() {

    interface Listener {
        fun onCoinsRedeemed(coinsToProceed: Int, smsToProceed: Int)
    }

    /**
     * Optional. Without a listener, a valid redeem still closes the sheet but reports nothing.
     */
    private var listener: Listener? = null
    lateinit var input: EditText
    lateinit var redeem: Button

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val min = args.getInt(MIN_COINS)
        val coins = args.getInt(COINS)
        // The percent travels as a string and is parsed here, so a null or non-numeric value
        // throws while the view is being created.
        val percent = args.getString(PERCENT)!!.toDouble()
        val info = TextView(requireContext()).apply { text = getString(R.string.redeem_coins_info, min, coins) }
        input = EditText(requireContext()).apply { hint = getString(R.string.coins) }
        redeem = Button(requireContext()).apply { text = getString(R.string.redeem) }
        redeem.setOnClickListener {
            // Empty or non-numeric text becomes 0, which fails the check whenever the minimum is
            // above 0.
            val wanted = input.text.toString().toIntOrNull() ?: 0
            // Both bounds are inclusive. With a minimum of 100 and 250 coins held, 100 and 250
            // pass, while 99 and 251 show the info text as the field's error.
            if (wanted < min || wanted > coins) {
                input.error = getString(R.string.redeem_coins_info, min, coins)
                return@setOnClickListener
            }
            // The SMS count is truncated toward zero. For example, 150 coins at "12.5" gives 150 ×
            // 12.5 / 100 = 18.75, so 18 SMS.
            listener?.onCoinsRedeemed(wanted, (wanted * percent / 100).toInt())
            dismiss()
        }
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            // These values are raw pixels, not dp.
            setPadding(32, 32, 32, 32)
            addView(info)
            addView(input)
            addView(redeem)
        }
    }

    companion object {
        private const val MIN_COINS = "min_coins"
        private const val PERCENT = "redeem_percent"
        private const val COINS = "coins"

        fun newInstance(minCoins: Int, redeemPercent: String, coins: Int) = SmsRechargeBottomSheet().apply {
            arguments = Bundle().apply {
                putInt(MIN_COINS, minCoins)
                putString(PERCENT, redeemPercent)
                putInt(COINS, coins)
            }
        }
    }
}
