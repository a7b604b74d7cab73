package co.valmera.app.utils

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** The watermark over videos: the signed-in user's name and number, shown while the organisation turns it on. */
class RevolveTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    init {
        text = RevolveInfo.text
        visibility = if (RevolveInfo.enabled) VISIBLE else GONE
    }

    object RevolveInfo {
        var text: String? = null
            private set
        var enabled = false
            private set

        @JvmStatic
        fun setRevolveText(text: String?) {
            this.text = text
        }

        @JvmStatic
        fun setRevolveEnabled(enabled: Boolean) {
            this.enabled = enabled
        }
    }
}
