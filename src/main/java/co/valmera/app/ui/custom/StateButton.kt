package co.valmera.app.ui.custom

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A button that shows its label with an icon, or a "working" label while its action runs. */
class StateButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    fun setState(loading: Boolean, label: String, iconRes: Int) {
        setLoading(loading, label)
        setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0)
    }

    fun setLoading(loading: Boolean, label: String) {
        text = label
        isClickable = !loading
    }
}
