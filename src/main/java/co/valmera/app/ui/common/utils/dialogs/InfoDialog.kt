package co.valmera.app.ui.common.utils.dialogs

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** A heading and a description, closed with OK. */
class InfoDialog(context: Context, description: String?, heading: String?) : AlertDialog(context) {
    init {
        setTitle(heading)
        setMessage(description)
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok)) { _, _ -> }
    }
}
