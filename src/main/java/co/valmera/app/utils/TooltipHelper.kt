/*
 * Builds a dark popup holding the message and a tappable label that dismisses it, then shows it
 * under the anchor once the anchor's queued work runs.
 */
package co.valmera.app.utils

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import co.valmera.app.data.DataManager
import javax.inject.Inject

/** Shows a coach mark (a text and a button that closes it) under a toolbar icon. */
class TooltipHelper @Inject constructor() {

    fun show(anchor: View, text: String, ctaText: String, gravity: Int, dataManager: DataManager, visibilityCount: Int, activity: Activity) {
        // A finishing activity can no longer show a window.
        if (activity.isFinishing) return
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF333333.toInt())
            setPadding(24, 24, 24, 24)
        }
        // Focusable, so the popup takes focus and the back key dismisses it.
        val popup = PopupWindow(content, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true)
        content.addView(TextView(activity).apply { this.text = text; setTextColor(0xFFFFFFFF.toInt()) })
        content.addView(TextView(activity).apply {
            this.text = ctaText
            setTextColor(0xFFFFD54F.toInt())
            setOnClickListener { popup.dismiss() }
        })
        // Posted so the anchor is laid out first; finishing is checked again because the activity
        // may close before the post runs.
        anchor.post { if (!activity.isFinishing) popup.showAsDropDown(anchor, 0, 0, gravity) }
    }
}
