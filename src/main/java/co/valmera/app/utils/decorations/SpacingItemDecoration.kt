package co.valmera.app.utils.decorations

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Leaves `spacing` pixels between the items of a list laid out in `spanCount` columns. */
class SpacingItemDecoration(private val spacing: Int, private val spanCount: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position >= spanCount) outRect.top = spacing
        if (position % spanCount != 0) outRect.left = spacing
    }
}
