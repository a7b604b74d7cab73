/*
 * Tests importing an online test into a free-test folder with a timeline, under Robolectric. setUp
 * puts one online test made by account 201 into the test server's store. Each test opens folder
 * 7's page, taps that test's line and drives the timeline screen it starts. Times are typed
 * through the time bottom sheet and attempts through the count sheet, and a successful save shows
 * a save sheet whose OK button closes the screen. The stored freeTests entry is then read
 * directly, and the second pass reopens that entry from its new line in the folder to edit it in
 * place.
 */
package co.valmera.app.tests

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.ui.common.freeresources.freetest.FreeTestFragment
import co.valmera.app.ui.common.freeresources.freetest.addtests.ImportTestTimelineActivity
import co.valmera.app.ui.common.freeresources.multilevelFolderDetails.MultilevelFolderDetailsActivity
import co.valmera.app.utils.DateUtils2
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A tutor imports an online test of theirs into a free-test folder with a timeline, then edits the timeline. */
@RunWith(RobolectricTestRunner::class)
class FreeTestImportTest : TestSupport() {

    /**
     * Both times use the fixed pattern that text() parses; start comes before end, and the refusal
     * test passes them swapped.
     */
    private val start = "10 Jan 2027, 10:00 AM"
    private val end = "12 Jan 2027, 06:00 PM"

    @Before
    fun setUp() {
        startServer()
        signIn(201)
        server.store.insert("tests", JsonObject().apply {
            addProperty("testType", "online")
            addProperty("testName", "Algebra quiz")
            addProperty("onlineTestType", 2)
            addProperty("createdBy", 201)
        })
    }

    /**
     * Parses a time in the fixed pattern and formats it again with DateUtils2, so the strings
     * typed and compared are in the app's own display format; the !! fails if the pattern does not
     * match.
     */
    private fun text(millis: String) = DateUtils2.formatDateTime(DateUtils2.parseDate(millis, "dd MMM yyyy, hh:mm a")!!.time)

    /** The folder's free-test page; taps the line with this text and opens the timeline screen it starts. */
    private fun openFromFolder(line: String): ImportTestTimelineActivity {
        // The folder id goes in as the string "7" and comes back as the stored parentFolderId.
        val folder = Robolectric.buildActivity(MultilevelFolderDetailsActivity::class.java,
            Intent(app, MultilevelFolderDetailsActivity::class.java).putExtra("PARAM_FOLDER_NAME", "Weekly")
                .putExtra("PARAM_FREE_TEST_FOLDER_ID", "7").putExtra("PARAM_SOURCE_PAGE", FreeTestFragment::class.simpleName)).setup().get()
        var row: View? = null
        // The line shows only after the folder's list loads, so the search repeats until it finds
        // it.
        waitFor { row = findText(folder.window.decorView, line); row != null }
        row!!.performClick()
        val started = shadowOf(folder).nextStartedActivity
        return Robolectric.buildActivity(ImportTestTimelineActivity::class.java, started).setup().get()
    }

    /**
     * Searches depth-first for the first TextView whose whole text equals text; only ViewGroups
     * are descended, and no match gives null.
     */
    private fun findText(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }

    private fun ImportTestTimelineActivity.sheet(tag: String): View {
        // Idling first lets the click that shows the sheet commit its fragment transaction; the
        // cast throws if no fragment has this tag.
        idle()
        return (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
    }

    private fun ImportTestTimelineActivity.setTimes(startText: String, endText: String) {
        findViewById<View>(R.id.time_layout).performClick()
        val sheet = sheet("FreeTestTimeBottomSheet")
        sheet.findViewById<EditText>(R.id.et_start).setText(startText)
        sheet.findViewById<EditText>(R.id.et_end).setText(endText)
        sheet.findViewById<View>(R.id.btn_done).performClick()
        // Idles so the chosen times reach the screen before the caller reads or saves them.
        idle()
    }

    private fun freeTests() = server.store.find("freeTests") { true }

    @Test
    fun importsATestWithItsTimelineAndEditsIt() {
        // A test not yet imported appears as "Import: " followed by its name.
        val screen = openFromFolder("Import: Algebra quiz")
        screen.setTimes(text(start), text(end))
        screen.findViewById<View>(R.id.attempts_layout).performClick()
        screen.sheet("FreeTestCountBottomSheet").run {
            findViewById<EditText>(R.id.et_attempts).setText("3")
            findViewById<View>(R.id.btn_done).performClick()
        }
        idle()
        assertEquals("3", screen.findViewById<TextView>(R.id.attempts_text).text.toString())
        screen.findViewById<View>(R.id.save_button).performClick()
        // The save sheet appears only after a successful save, so waiting for it also waits for
        // the store write.
        waitFor { screen.supportFragmentManager.findFragmentByTag("FreeTestSaveBottomSheet") != null }

        // single() also checks that exactly one entry was written.
        val stored = freeTests().single()
        assertEquals("7", stored.get("parentFolderId").asString)
        assertEquals(3, stored.get("noOfAttempts").asInt)
        // The stored start equals the typed text parsed with the app's pattern, so typed and
        // stored times agree.
        assertEquals(DateUtils2.parseDate(text(start), DateUtils2.getDateTimePattern())!!.time, stored.get("epochStartTime").asLong)
        screen.sheet("FreeTestSaveBottomSheet").findViewById<View>(R.id.btn_ok).performClick()
        idle()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        // Once imported, the folder lists the test with its attempt count, and tapping that line
        // reopens the same entry for editing.
        val edit = openFromFolder("Algebra quiz · 3 attempts")
        // The edit screen is filled in from the stored entry.
        assertEquals(text(start), edit.findViewById<TextView>(R.id.start_time_text).text.toString())
        assertEquals(text(end), edit.findViewById<TextView>(R.id.end_time_text).text.toString())
        edit.findViewById<View>(R.id.attempts_layout).performClick()
        edit.sheet("FreeTestCountBottomSheet").findViewById<View>(R.id.btn_unlimited).performClick()
        idle()
        edit.findViewById<View>(R.id.save_button).performClick()
        waitFor { edit.supportFragmentManager.findFragmentByTag("FreeTestSaveBottomSheet") != null }

        val updated = freeTests().single()
        // Unlimited attempts are stored as -1, and single() shows the edit updated the entry
        // instead of adding a second one.
        assertEquals(-1, updated.get("noOfAttempts").asInt)
        // Changing only the attempts leaves the stored end time as it was.
        assertEquals(stored.get("epochEndTime").asLong, updated.get("epochEndTime").asLong)
    }

    @Test
    fun anEndBeforeTheStartIsRefusedAndNothingIsImported() {
        val screen = openFromFolder("Import: Algebra quiz")
        // Start and end are passed swapped, so the end comes before the start.
        screen.setTimes(text(end), text(start))
        screen.findViewById<View>(R.id.save_button).performClick()
        val refusal = "The end time must come after the start time"
        waitFor { ShadowToast.getTextOfLatestToast() == refusal }

        assertEquals(refusal, ShadowToast.getTextOfLatestToast())
        // Once refused, nothing is stored, the screen stays open and no save sheet appears.
        assertTrue(freeTests().isEmpty())
        assertFalse(screen.isFinishing)
        assertEquals(null, screen.supportFragmentManager.findFragmentByTag("FreeTestSaveBottomSheet"))
    }
}
