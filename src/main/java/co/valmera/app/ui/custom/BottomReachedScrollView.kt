package co.valmera.app.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/** A scroll view that tells when its content has been scrolled to the end (a declaration read to the bottom). */
class BottomReachedScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ScrollView(context, attrs) {

    private var onBottomReached: (() -> Unit)? = null

    fun setOnBottomReachedListener(listener: () -> Unit) {
        onBottomReached = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        val child = getChildAt(0) ?: return
        if (t + height >= child.height + paddingTop + paddingBottom) onBottomReached?.invoke()
    }
}
