/*
 * Keeps the full text aside and shows either all of it or, while collapsed, its first trimLength
 * characters plus an ellipsis; setText stores the text and toggle switches between the two.
 */
package co.valmera.app.ui.custom

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text shown cut to [trimLength] characters until toggled open. */
class ExpandableTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    var trimLength = 150
    var originalLength = 0
        private set
    private var fullText: CharSequence? = null
    private var collapsed = true

    init {
        // Re-applies the current text so that text given in the layout is trimmed as well.
        setText(text)
    }

    fun isCollapsed() = collapsed

    fun toggle() {
        collapsed = !collapsed
        // Calls super, so the stored full text and originalLength stay unchanged.
        super.setText(shown(), BufferType.NORMAL)
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        fullText = text
        originalLength = text?.length ?: 0
        super.setText(shown(), type)
    }

    private fun shown(): CharSequence? {
        val text = fullText ?: return null
        // For example, a 200-character text with trimLength 150 shows 150 characters plus "…",
        // while a 150-character text shows whole; trimming uses toString, so styling is dropped
        // from the cut text.
        return if (collapsed && text.length > trimLength) text.subSequence(0, trimLength).toString() + "…" else text
    }
}
