package co.valmera.app.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** A character counter: a bar filling up to the limit and the count as text. */
class CountProgressView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private val count = TextView(context)

    init {
        addView(bar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(count)
    }

    fun setText(text: String) {
        count.text = text
    }

    fun setMax(max: Int) {
        bar.max = max
    }

    fun setProgress(progress: Int) {
        bar.progress = progress
    }

    /** A share in percent, on the bar's default scale of 100. */
    fun setProgress(progress: Float) = setProgress(Math.round(progress))
}
