package co.valmera.app.ui.common.utils.dialogs

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.utils.DeeplinkNavigator

/** Tells the user an action needs a permission they lack, and offers the screen (e.g. the help chat) that can grant it. */
class DeeplinkDialog(context: Context, private val deeplink: DeeplinkModel) : AlertDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        setMessage(context.getString(R.string.you_dont_have_required_permission))
        setButton(BUTTON_POSITIVE, context.getString(R.string.contact_us)) { _, _ -> DeeplinkNavigator.openDeeplink(context, deeplink) }
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel)) { _, _ -> dismiss() }
        super.onCreate(savedInstanceState)
    }
}
