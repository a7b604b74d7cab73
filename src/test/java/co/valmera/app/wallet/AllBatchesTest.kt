/*
 * Drives the tutor's batch list screen against a test server. Set-up stores one batch with
 * isArchived 1 and two with isArchived 0. The test then opens the screen twice, once without a
 * type and once with one, and checks the title, count, order and search results.
 */
package co.valmera.app.wallet

import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.batchNames
import co.valmera.app.ui.tutor.home.batcheslist.allbatches.AllBatchesActivity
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

    @Test
    fun archivedByDefaultAndASearchKeepsTheListsType() {
        val archived = Robolectric.buildActivity(AllBatchesActivity::class.java).setup().get()
        // The list fills asynchronously, so each check waits for the rows to appear first.
        waitFor { archived.batchNames().isNotEmpty() }
        assertEquals(listOf("Zoology"), archived.batchNames())
        assertEquals(app.getString(R.string.archived_batches), archived.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals("1 archived batch", archived.findViewById<TextView>(R.id.tv_archived_count).text.toString())

        // Type 0 shows the two batches with isArchived 0; Botany is set up after Algebra and is
        // listed before it.
        val all = Robolectric.buildActivity(AllBatchesActivity::class.java, AllBatchesActivity.createIntent(app, 0)).setup().get()
        waitFor { all.batchNames().size == 2 }
        assertEquals(listOf("Botany", "Algebra"), all.batchNames())
        // Lowercase "alg" still matches "Algebra". The false flag means the query is not
        // submitted, so typing alone narrows the list.
        all.findViewById<SearchView>(R.id.search_view).setQuery("alg", false)
        waitFor { all.batchNames().size == 1 }
        assertEquals(listOf("Algebra"), all.batchNames())
    }
}
