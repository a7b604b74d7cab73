package co.valmera.app.ui.common.utils.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.view.Window
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatDialog
import androidx.core.view.isVisible
import co.valmera.app.databinding.DialogConfirmationBinding

/**
 * Icon, title, message and a primary button, plus a secondary button when btnSecondaryText is not
 * empty. A button reports to the listener with the caller's purpose code, then closes the dialog.
 * Callers import it as ConfirmDialog too.
 */
open class ConfirmationDialog(
    context: Context,
    private val purpose: Int,
    @DrawableRes iconResId: Int,
    title: String?,
    message: String?,
    btnPrimaryText: String,
    private val listener: ConfirmDialogListener,
    isIconMirrorImage: Boolean = false,
    btnSecondaryText: String = "",
    isCancelable: Boolean = true
) : AppCompatDialog(context) {

    interface ConfirmDialogListener {
        fun onConfirm(purpose: Int)
        fun onCancel(purpose: Int)
    }

    /** Position and state changes of the player the dialog is shown over. */
    interface Listener {
        fun onPositionChanged(position: Int)
        fun onStateChanged(state: Int)
    }

    init {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        val binding = DialogConfirmationBinding.inflate(LayoutInflater.from(context))
        setContentView(binding.root)
        if (iconResId != 0) {
            binding.ivIcon.setImageResource(iconResId)
            binding.ivIcon.isVisible = true
            if (isIconMirrorImage) binding.ivIcon.scaleX = -1f
        }
        binding.tvTitle.setTextOrHide(title)
        binding.tvMessage.setTextOrHide(message)
        binding.btnPrimary.text = btnPrimaryText
        binding.btnSecondary.setTextOrHide(btnSecondaryText)
        binding.btnPrimary.setOnClickListener {
            listener.onConfirm(purpose)
            dismiss()
        }
        binding.btnSecondary.setOnClickListener {
            listener.onCancel(purpose)
            dismiss()
        }
        setCancelable(isCancelable)
    }
}

/** Shows the text, or hides the view when there is none. */
internal fun TextView.setTextOrHide(value: String?) {
    text = value
    isVisible = !value.isNullOrEmpty()
}
