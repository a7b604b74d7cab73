package co.valmera.app.ui.antmedia.ui.session.views

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/** A row of dots showing the microphone level: dots up to the current one are lit; -1 lights none. */
class ProgressDotsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    var currentDot = -1
        private set

    init {
        orientation = HORIZONTAL
        val size = (8 * resources.displayMetrics.density).toInt()
        repeat(DOTS) {
            addView(View(context).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL }
                layoutParams = LayoutParams(size, size).apply { marginEnd = size / 2 }
            })
        }
        setCurrentProgressDot(-1)
    }

    /** Indexes past the last dot light them all. */
    fun setCurrentProgressDot(index: Int) {
        currentDot = index.coerceAtMost(DOTS - 1)
        for (i in 0 until childCount) {
            (getChildAt(i).background as GradientDrawable).setColor(if (i <= currentDot) LIT else UNLIT)
        }
    }

    private companion object {
        const val DOTS = 10
        const val LIT = 0xFF2E7D32.toInt()
        const val UNLIT = 0xFFBDBDBD.toInt()
    }
}
