/*
 * Drives the tutor's batch screen through its floating add button. On the VIDEOS page the button
 * starts the add-resource screen, and that screen's result is handed back so the list shows the
 * new video. On STUDENTS the button is hidden. On ANNOUNCEMENTS it starts the message composer,
 * which refuses a blank text and posts a real one. Robolectric only records the screens the batch
 * screen starts, so the test builds each one from its intent and waits with waitFor on every
 * server answer.
 */
package co.valmera.app.batches

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.ui.tutor.batchdetails.announcements.history.AnnouncementHistoryFragment
import co.valmera.app.ui.tutor.batchdetails.resources.ResourcesFragment
import co.valmera.app.ui.tutor.batchdetails.resources.addresource.AddResourceActivity
import co.valmera.app.ui.tutor.composemessage.CreateMessageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The batch screen's add button on its VIDEOS and ANNOUNCEMENTS tabs adds to them; other tabs have none. */
@RunWith(RobolectricTestRunner::class)
class BatchAddButtonTest : BatchesTestSupport() {

    @Before
    fun setUp() = startWithBatch()

    /**
     * Reads the fragment's lv_items list as the toString of each adapter item. A list with no
     * adapter yet gives an empty list, so a wait on it just keeps polling.
     */
    private fun Fragment.rows() = requireView().findViewById<ListView>(R.id.lv_items).let { list -> (0 until (list.adapter?.count ?: 0)).map { list.adapter.getItem(it).toString() } }

    @Test
    fun theAddButtonOnTheVideosAndAnnouncementsTabsAddsToThem() {
        val screen = openBatch()
        val fab = screen.findViewById<View>(R.id.fab_batch_details)
        val videos = screen.page<ResourcesFragment>("VIDEOS")
        // Clicks only once the button is visible, which is the state the VIDEOS page is expected
        // to bring.
        waitFor { fab.visibility == View.VISIBLE }
        fab.performClick()
        // The recorded intent is used twice: once to build the add screen, and later to hand that
        // screen's result back under the same request.
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        val add = Robolectric.buildActivity(AddResourceActivity::class.java, request).setup().get()
        add.binding.etEnterLink.setText("https://youtu.be/dQw4w9WgXcQ")
        // A submit with only a link brings up the preview. The title is typed after the preview
        // shows, and a second submit finishes the screen.
        add.binding.btnSubmit.performClick()
        waitFor { add.binding.layoutPreview.visibility == View.VISIBLE }
        add.binding.etEnterTitle.setText("Algebra basics")
        add.binding.btnSubmit.performClick()
        waitFor { add.isFinishing }
        // Feeds the add screen's result back to the batch screen under the original request; the
        // videos page waits on this below.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(add).resultIntent)
        waitFor { videos.rows() == listOf("Algebra basics") }
        assertEquals(listOf("Algebra basics"), videos.rows())

        // Moving to STUDENTS hides the button without a wait, so it is checked straight away.
        screen.page<Fragment>("STUDENTS")
        assertEquals(View.GONE, fab.visibility)

        val notices = screen.page<AnnouncementHistoryFragment>("ANNOUNCEMENTS")
        waitFor { fab.visibility == View.VISIBLE }
        // Taps the button, builds the composer from the intent the tap started, types the text and
        // sends. It returns the composer so the caller can check whether it closed.
        fun write(text: String): CreateMessageActivity {
            fab.performClick()
            val write = Robolectric.buildActivity(CreateMessageActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
            write.findViewById<EditText>(R.id.et_message).setText(text)
            write.findViewById<Button>(R.id.btn_send).performClick()
            return write
        }
        // A text of only spaces is refused with a toast, and the composer stays open.
        val blank = write("   ")
        waitFor { ShadowToast.getTextOfLatestToast() == "Announcement cannot be empty" }
        assertFalse(blank.isFinishing)
        write("Test on Friday")
        // Only the non-blank message reaches the history, so the list holds exactly one row.
        waitFor { notices.requireView().findViewById<ListView>(R.id.lv_items).adapter?.count == 1 }
        assertEquals(1, notices.requireView().findViewById<ListView>(R.id.lv_items).adapter.count)
    }
}
