/*
 * Exercises EnquiryFilterActivity, whose choice lists are built from enquiries in the server
 * store. setUp seeds two enquiries with different subjects and sources, so the subject and source
 * lists get two entries each. The signed-in user, 201, is expected to be the only assignee. The
 * tests tap rows, check the action bar title that counts the chosen filters, press done and read
 * the extras of the result intent.
 */
package co.valmera.app.enquiry

import android.app.Activity
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.enquiry.EnquiryStatus
import co.valmera.app.ui.tutor.enquiry.list.filter.EnquiryFilterActivity
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The enquiry filter: choices from the enquiries made, a status and a date preset picked, cleared. */
@RunWith(RobolectricTestRunner::class)
class EnquiryFilterTest : TestSupport() {

    @Before
    fun setUp() {
        startServer()
        signIn(201)
        // Each pair gives one subject and one source, so both lists end with two distinct entries.
        for ((subject, source) in listOf("Class 10 Maths" to "Walk-in", "Class 12 Physics" to "Website")) {
            server.store.insert("enquiries", JsonObject().apply {
                addProperty("orgId", 101)
                addProperty("name", "Enquirer")
                addProperty("subject", subject)
                addProperty("source", source)
            })
        }
    }

    @Test
    fun aStatusAndADatePresetComeBackWithTheirRange() {
        val screen = Robolectric.buildActivity(EnquiryFilterActivity::class.java).setup().get()
        // The source list reaching two items is taken as the sign that the choices have loaded.
        waitFor { screen.sourceAdapter.itemCount == 2 }
        assertEquals(listOf("Class 10 Maths", "Class 12 Physics"), screen.classSubAdapter.items.map { it.itemName })
        // The assignee list holds a single entry whose id is the signed-in 201.
        assertEquals("201", screen.assigneeAdapter.items.single().itemId)
        // "Last 7 days" in place of "All days": the preset sets the range sent back.
        screen.binding.rvDates.row(1).performClick()
        // Status row 0 is expected to be "open", as the result check below confirms.
        screen.binding.rvStatuses.row(0).performClick()
        // The title counts the two filters set: the date preset and the status.
        assertEquals(app.getString(R.string.filters_no, 2), screen.supportActionBar!!.title)
        screen.binding.bDone.performClick()
        val result = shadowOf(screen).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(result.getBooleanExtra("param_is_any_set", false))
        // Only the presence of a start date is checked, not its value.
        assertNotNull(result.getStringExtra("param_start_date"))
        assertEquals("open", result.getParcelableArrayListExtra<EnquiryStatus>("param_statuses")!!.single { it.isSelected }.value)
    }

    @Test
    fun clearingLeavesNothingSet() {
        val screen = Robolectric.buildActivity(EnquiryFilterActivity::class.java).setup().get()
        waitFor { screen.sourceAdapter.itemCount == 2 }
        // Choosing a source makes at least one filter set before clearing.
        screen.binding.rvSources.row(1).performClick()
        assertTrue(screen.sourceAdapter.items.any { it.isSelected })
        // Menu item option_1 clears every choice, and the title goes back to the plain filters
        // text.
        shadowOf(screen).clickMenuItem(R.id.option_1)
        assertEquals(app.getString(R.string.filters), screen.supportActionBar!!.title)
        screen.binding.bDone.performClick()
        val result = shadowOf(screen).resultIntent
        // After clearing, nothing is set: no start date and no source selected.
        assertFalse(result.getBooleanExtra("param_is_any_set", true))
        assertNull(result.getStringExtra("param_start_date"))
        assertTrue(result.getParcelableArrayListExtra<NameId>("param_sources")!!.none { it.isSelected })
    }
}
