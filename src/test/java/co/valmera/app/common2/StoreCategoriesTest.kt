/*
 * Tests the store's category listing against categories the test writes straight into the server's
 * storeCategories records. category() stores one record for org 101, with a parent id when one is
 * given, and returns the id the store assigned. open() builds the screen through newIntent with a
 * parent category and a click source. Tests wait until the list fills, then read the row texts and
 * the intent that the next click starts.
 */
package co.valmera.app.common2

import android.widget.TextView
import co.valmera.app.TestSupport
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ui.common.videostore.categoryListing.CategoryListingActivity
import co.valmera.app.ui.common.videostore.courseListing.CourseListingActivity
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The store's category listing, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class StoreCategoriesTest : TestSupport() {

    @Before
    fun setUp() = startServer()

    /** Store categories are made in the organisation's admin, not in the app: the test stores them. */
    private fun category(name: String, parentId: Long?): Long = server.store.insert("storeCategories", JsonObject().apply {
        addProperty("orgId", 101)
        addProperty("name", name)
        // A top-level category gets no parentId property at all, not a null one.
        parentId?.let { addProperty("parentId", it) }
    }).get("id").asLong

    private fun open(parentId: Int?): CategoryListingActivity =
        Robolectric.buildActivity(CategoryListingActivity::class.java,
            CategoryListingActivity.newIntent(app, parentId, "home_banner")).setup().get()

    private fun CategoryListingActivity.list() = findViewById<RecyclerView>(R.id.rv_categories)

    private fun CategoryListingActivity.names(): List<String> {
        return list().rows().map { (it as TextView).text.toString() }
    }

    @Test
    fun studentBrowsesAndSearchesSubCategories() {
        signIn(202)
        val exams = category("Exams", null)
        val science = category("Science", exams)
        category("Commerce", exams)
        category("Arts", exams)
        category("Physics", science)
        category("Music", null)

        // Exams has three children. Physics is a grandchild and Music a separate root, so neither
        // is listed.
        val screen = open(exams.toInt())
        waitFor { (screen.list().adapter?.itemCount ?: 0) > 0 }
        // Rows come back sorted by name, not in the insertion order Science, Commerce, Arts.
        assertEquals(listOf("Arts", "Commerce", "Science"), screen.names())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.progress_bar).visibility)

        // A lower-case query with spaces around it still matches only Science, so the search trims
        // it and ignores case.
        screen.findViewById<EditText>(R.id.et_search).setText(" sci ")
        waitFor { screen.list().adapter?.itemCount == 1 }
        assertEquals(listOf("Science"), screen.names())
        screen.list().getChildAt(0).performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(CategoryListingActivity::class.java.name, next.component?.className)
        assertEquals(science.toInt(), next.getIntExtra(CategoryListingActivity.PARAM_ONE, -1))
        // The click source given to the first screen is passed on to the next one.
        assertEquals("home_banner", next.getStringExtra("PARAM_CLICKED_SOURCE"))
    }

    @Test
    fun aLeafCategoryLeadsToItsCourses() {
        signIn(202)
        val exams = category("Exams", null)
        category("Physics", category("Science", exams))
        // The test relies on ids rising by one per insert. The inner call inserts Science right
        // after Exams, so exams + 1 is Science. Its only child Physics has no children, and
        // tapping that leaf opens the course listing.
        val screen = open(exams.toInt() + 1)
        waitFor { (screen.list().adapter?.itemCount ?: 0) > 0 }
        screen.names()
        screen.list().getChildAt(0).performClick()
        assertEquals(CourseListingActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
    }

    @Test
    fun withoutACategoryTheScreenCloses() {
        signIn(202)
        assertTrue(open(null).isFinishing)
        // Both a missing id and -1 count as no category, and the screen finishes.
        assertTrue(open(-1).isFinishing)
    }

    @Test
    fun anUnknownCategoryShowsNothing() {
        signIn(202)
        // 999 matches no stored category, yet the screen must still hide the progress bar and show
        // an empty list.
        val screen = open(999)
        waitFor { screen.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        assertEquals(0, screen.list().adapter?.itemCount)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.progress_bar).visibility)
    }
}
