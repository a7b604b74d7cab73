/*
 * A LinearLayoutManager whose smooth scrolls stop with the target item centred in the RecyclerView
 * instead of aligned to an edge. Each smoothScrollToPosition call builds a new private
 * CenterSmoothScroller. Its calculateDtToFit returns the distance between the midpoint of the box
 * and the midpoint of the item.
 */
package co.valmera.app.ui.custom

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

internal class ScrollCenterLayoutManager(context: Context?, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout) {
    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
        val scroller: CenterSmoothScroller = CenterSmoothScroller(
            recyclerView.context
        )
        scroller.setTargetPosition(position)
        startSmoothScroll(scroller)
    }

    private class CenterSmoothScroller(context: Context?) : LinearSmoothScroller(context) {
        override fun calculateDtToFit(
            viewStart: Int,
            viewEnd: Int,
            boxStart: Int,
            boxEnd: Int,
            snapPreference: Int
        ): Int {
            // Example: a box of 0..1000 and a view of 100..300 give midpoints 500 and 200, so the
            // scroll distance is 300.
            val midPointOfRecyclerView: Int = boxStart + ((boxEnd - boxStart) / 2)
            val midPointOfView: Int = viewStart + ((viewEnd - viewStart) / 2)
            return midPointOfRecyclerView - midPointOfView
        }
    }
}
