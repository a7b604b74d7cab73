/*
 * Reuses ConfirmationDialog with purpose 0 and no secondary text, so only the primary button
 * shows, and maps confirm to onButtonClick.
 */
package co.valmera.app.ui.common.utils.dialogs

import android.content.Context
import androidx.annotation.DrawableRes

/**
 * A one-button result message: the button calls onButtonClick and closes the dialog.
 */
class ResultDialog(
    context: Context,
    @DrawableRes iconResId: Int,
    title: String?,
    message: String?,
    buttonText: String,
    listener: Listener,
    isCancelable: Boolean
) : ConfirmationDialog(context, 0, iconResId, title, message, buttonText,
    object : ConfirmationDialog.ConfirmDialogListener {
        override fun onConfirm(purpose: Int) = listener.onButtonClick()
        /**
         * Left empty: the base calls onCancel only from the secondary button, and that button is
         * hidden here.
         */
        override fun onCancel(purpose: Int) {}
    }, isCancelable = isCancelable) {

    interface Listener {
        fun onButtonClick()
    }
}
