/*
 * Adapts ConfirmationDialog to a caller listener with its own method names: the anonymous adapter
 * forwards onConfirm and onCancel and passes purpose on as requestCode. Message and note are
 * joined by a blank line, with nulls skipped; if both are null the message is empty and the base
 * hides it.
 */
package co.valmera.app.ui.common.utils.dialogs

import android.content.Context
import androidx.annotation.DrawableRes

/** A [ConfirmationDialog] for a new e-mail address, with a note under its message. */
class EmailConfirmDialog(
    context: Context,
    purpose: Int,
    @DrawableRes iconResId: Int,
    title: String?,
    message: String?,
    btnPrimaryText: String,
    listener: EmailConfirmDialog.ConfirmDialogListener,
    isIconMirrorImage: Boolean,
    btnSecondaryText: String,
    isCancelable: Boolean,
    note: String?,
) : ConfirmationDialog(
    context, purpose, iconResId, title, listOfNotNull(message, note).joinToString("\n\n"), btnPrimaryText,
    object : ConfirmationDialog.ConfirmDialogListener {
        override fun onConfirm(purpose: Int) = listener.onPositiveClick(purpose)
        override fun onCancel(purpose: Int) = listener.onNegativeClick(purpose)
    },
    isIconMirrorImage, btnSecondaryText, isCancelable
) {

    interface ConfirmDialogListener {
        fun onPositiveClick(requestCode: Int)
        fun onNegativeClick(requestCode: Int)
    }
}
