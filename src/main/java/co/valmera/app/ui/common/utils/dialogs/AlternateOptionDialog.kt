package co.valmera.app.ui.common.utils.dialogs

import android.content.Context
import androidx.appcompat.app.AlertDialog
import co.valmera.app.R

/** Offered when the OTP can't be sent the usual way: sign in another way, or type the credential again. */
class AlternateOptionDialog(context: Context, message: String?, listener: Listener) : AlertDialog(context) {

    interface Listener {
        fun onPrimaryAction()
        fun onSecondaryAction()
    }

    init {
        setMessage(message ?: context.getString(R.string.otp_could_not_be_sent_try_another_way))
        setButton(BUTTON_POSITIVE, context.getString(R.string.try_another_way)) { _, _ -> listener.onPrimaryAction() }
        setButton(BUTTON_NEGATIVE, context.getString(R.string.enter_again)) { _, _ -> listener.onSecondaryAction() }
    }
}
