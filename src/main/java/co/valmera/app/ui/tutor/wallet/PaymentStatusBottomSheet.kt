/*
 * Shows how a payment ended and reports it to the caller's PaymentStatusCallback. The status
 * string is compared with AppConstants.ResultStatus values to pick a title and message pair. Any
 * status other than success or pending gets the failure text, but the retry button shows only for
 * the exact failure value. Success and pending are reported as soon as the view is created, and
 * onRetry is reported on a retry tap. Every dismissal is forwarded through onDismiss, so a retry
 * tap leads to both onRetry and onDismiss.
 */
package co.valmera.app.ui.tutor.wallet

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.databinding.BottomSheetPaymentStatusBinding
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.extensions.toVisibility
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Tells how a payment ended (success, pending or failure); a failure offers to try again. */
class PaymentStatusBottomSheet(
    private val status: String,
    private val callback: CartPaymentHelper.PaymentStatusCallback,
) : BottomSheetDialogFragment() {

    private lateinit var binding: BottomSheetPaymentStatusBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BottomSheetPaymentStatusBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Example: a status equal to PENDING.value picks payment_pending and
        // payment_pending_message, while an unrecognised status falls to the failure pair.
        val (title, message) = when (status) {
            AppConstants.ResultStatus.SUCCESS.value -> R.string.payment_successful to R.string.payment_successful_message
            AppConstants.ResultStatus.PENDING.value -> R.string.payment_pending to R.string.payment_pending_message
            else -> R.string.payment_failed to R.string.payment_failed_message
        }
        binding.tvStatusTitle.setText(title)
        binding.tvStatusMessage.setText(message)
        // Retry shows only for FAILURE.value, so an unrecognised status gets failure text with no
        // retry button and leaves Done as the way out.
        binding.btnRetry.visibility = (status == AppConstants.ResultStatus.FAILURE.value).toVisibility()
        binding.btnRetry.setOnClickListener {
            // The sheet is dismissed before onRetry is called, so the host's retry starts with
            // this sheet already closing.
            dismiss()
            callback.onRetry()
        }
        binding.btnDone.setOnClickListener { dismiss() }
        // This runs on every view creation, so if the view is created again the success or pending
        // callback fires again.
        when (status) {
            AppConstants.ResultStatus.SUCCESS.value -> callback.onSuccess()
            AppConstants.ResultStatus.PENDING.value -> callback.onShowWarning()
        }
    }

    /**
     * Forwards every way the sheet closes (Done, Retry, swipe or back) to the callback, whose
     * default onDismiss does nothing.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        callback.onDismiss()
    }
}
