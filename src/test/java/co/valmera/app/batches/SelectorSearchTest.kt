package co.valmera.app.batches

import android.content.Intent
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.ui.base.Selectable
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The multi-item selector's search narrows the rows by name, any case, and an empty query brings them all back. */
@RunWith(RobolectricTestRunner::class)
class SelectorSearchTest : TestSupport() {

    @Test
    fun searchNarrowsTheRowsAndClearingItShowsAllAgain() {
        val items = arrayListOf(Selectable(1, "Maths 7", false), Selectable(2, "Physics 9", false), Selectable(3, "maths 8", true))
        val intent = Intent(RuntimeEnvironment.getApplication(), SelectMultiItemActivity::class.java)
            .putParcelableArrayListExtra("param_selectable_list", items)
        val screen = Robolectric.buildActivity(SelectMultiItemActivity::class.java, intent).setup().get()
        val search = screen.findViewById<SearchView>(R.id.search_view)
        val rows = screen.findViewById<RecyclerView>(R.id.recycler_view)

        search.setQuery("MATHS", false)
        // The filter runs on a worker thread and posts its rows to the main looper.
        waitFor { rows.adapter!!.itemCount == 2 }
        assertEquals(2, rows.adapter!!.itemCount)

        search.setQuery("", false)
        waitFor { rows.adapter!!.itemCount == 3 }
        assertEquals(3, rows.adapter!!.itemCount)
    }
}
