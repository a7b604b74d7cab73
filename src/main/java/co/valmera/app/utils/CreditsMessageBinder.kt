package co.valmera.app.utils

import android.content.Context
import android.view.View
import android.widget.TextView
import co.valmera.app.data.model.liveClasses.CreditsExhaustedMessage

/** Shows the live-credits warning in its colour; an empty message hides the view. */
object CreditsMessageBinder {

    fun bind(textView: TextView, message: CreditsExhaustedMessage, context: Context) {
        textView.visibility = if (message.message.isNullOrEmpty()) View.GONE else View.VISIBLE
        textView.text = message.message
        ImageUtils.setTextColor(textView, message.color, "#C62828")
    }
}
