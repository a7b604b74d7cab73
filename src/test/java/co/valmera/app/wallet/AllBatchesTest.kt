package co.valmera.app.wallet

import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.ui.tutor.home.batcheslist.allbatches.AllBatchesActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The tutor's batch listing: archived by default, all batches newest first, a search that keeps the list's type. */
@RunWith(RobolectricTestRunner::class)
class AllBatchesTest : TestSupport() {

    @Before
    fun setUp() {
        startServer()
        signIn(201)
        for ((name, archived) in listOf("Zoology" to 1, "Algebra" to 0, "Botany" to 0)) {
            batch(name.uppercase(), name, "isArchived" to archived)
        }
    }

    @After
    fun tearDown() = stopServer()

    private fun AllBatchesActivity.rows(): List<String> {
        val list = findViewById<RecyclerView>(R.id.rv_batches)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_batch_name).text.toString()
        }
    }

    @Test
    fun archivedByDefaultAndASearchKeepsTheListsType() {
        val archived = Robolectric.buildActivity(AllBatchesActivity::class.java).setup().get()
        waitFor { archived.rows().isNotEmpty() }
        assertEquals(listOf("Zoology"), archived.rows())
        assertEquals(app.getString(R.string.archived_batches), archived.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals("1 archived batch", archived.findViewById<TextView>(R.id.tv_archived_count).text.toString())

        val all = Robolectric.buildActivity(AllBatchesActivity::class.java, AllBatchesActivity.createIntent(app, 0)).setup().get()
        waitFor { all.rows().size == 2 }
        assertEquals(listOf("Botany", "Algebra"), all.rows())
        all.findViewById<SearchView>(R.id.search_view).setQuery("alg", false)
        waitFor { all.rows().size == 1 }
        assertEquals(listOf("Algebra"), all.rows())
    }
}
