/*
 * A vertical LinearLayoutManager whose vertical scrolling can be turned off at runtime.
 * canScrollVertically combines the scrollEnabled flag with the base check, so both must allow
 * scrolling.
 */
package co.valmera.app.ui.custom

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.LinearLayoutManager

class CustomLinearLayoutManager : LinearLayoutManager {
    var scrollEnabled = true

    constructor(context: Context) : super(context) {}
    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
    }

    override fun canScrollVertically(): Boolean {
        return scrollEnabled && super.canScrollVertically()
    }
}
