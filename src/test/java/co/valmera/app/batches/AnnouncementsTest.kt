/*
 * Tutor announcement flows on the batch from startWithBatch. write opens CreateMessageActivity for
 * batch code MATHS7, types the text and sends it. The tests then check the batch's notices on the
 * server. One stored notice is passed back into AnnouncementPreviewActivity to be deleted there.
 */
package co.valmera.app.batches

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import co.valmera.app.R
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.ui.tutor.batchdetails.announcements.view.AnnouncementPreviewActivity
import co.valmera.app.ui.tutor.composemessage.CreateMessageActivity
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A tutor writes an announcement for a batch, opens it, and deletes it; the batch screen reads the result code. */
@RunWith(RobolectricTestRunner::class)
class AnnouncementsTest : BatchesTestSupport() {

    @Before
    fun setUp() = startWithBatch()

    private fun write(text: String): CreateMessageActivity {
        val screen = Robolectric.buildActivity(CreateMessageActivity::class.java,
            Intent(app, CreateMessageActivity::class.java).putExtra("PARAM_BATCH_CODE", "MATHS7")).setup().get()
        screen.findViewById<EditText>(R.id.et_message).setText(text)
        screen.findViewById<Button>(R.id.btn_send).performClick()
        // write returns the screen whether or not it finished, so the caller can check that a
        // refused send left it open.
        waitFor { screen.isFinishing }
        return screen
    }

    private fun notices() = server.store.find("notices") { it.get("batchId").asLong == batchId }

    @Test
    fun writesTwoAnnouncementsAndRefusesAnEmptyOne() {
        write("Test on Friday")
        write("Bring your geometry box")
        assertEquals(listOf("Test on Friday", "Bring your geometry box"), notices().map { it.get("description").asString })

        // Text made only of spaces counts as empty: the screen stays open and no third notice is
        // stored.
        val empty = write("   ")
        assertTrue(!empty.isFinishing)
        assertEquals("Announcement cannot be empty", ShadowToast.getTextOfLatestToast())
        assertEquals(2, notices().size)
    }

    @Test
    fun deletingFromThePreviewReturnsTheDeleteCodeTheBatchScreenReads() {
        write("Holiday on Monday")
        // The stored JSON is converted into a NoticeHistoryItem through Gson, so it can travel in
        // the intent as the preview expects.
        val item = Gson().fromJson(Gson().toJson(notices().single()), NoticeHistoryItem::class.java)
        val intent = Intent(app, AnnouncementPreviewActivity::class.java).putExtra("param_notice_item", item)
            .putExtra("PARAM_BATCH_CODE", "MATHS7").putExtra("PARAM_BATCH_OWNER_ID", 201).putExtra("PARAM_BATCH_OWNER_PRO_STATUS", 1)
        val preview = Robolectric.buildActivity(AnnouncementPreviewActivity::class.java, intent).setup().get()
        assertEquals("Holiday on Monday", preview.binding.noticeLayout.tvDescription.text.toString())

        // The delete goes through a confirmation in the preview's fragment manager. The screen
        // then finishes with 767, the code the batch screen reads, and the notice is gone from the
        // store.
        shadowOf(preview).clickMenuItem(R.id.option_delete)
        confirm(preview.supportFragmentManager)
        waitFor { preview.isFinishing }

        assertEquals(767, shadowOf(preview).resultCode)
        assertTrue(notices().isEmpty())
    }
}
