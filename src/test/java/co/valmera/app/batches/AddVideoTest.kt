/*
 * Tutor and student flows for batch videos on the batch that startWithBatch prepares. open goes
 * through the batch's VIDEOS page and its add button, then builds AddResourceActivity from the
 * intent that button started. add submits the link, waits for the preview and then submits the
 * title. The tests check the saved resources in the server store and the rows of the VIDEOS tab.
 * They cover the tutor's hide and rename dialogs and an enrolled student's playback.
 */
package co.valmera.app.batches

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ListView
import co.valmera.app.R
import co.valmera.app.ui.tutor.batchdetails.resources.ResourcesFragment
import co.valmera.app.ui.tutor.batchdetails.resources.addresource.AddResourceActivity
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A tutor adds YouTube videos to a batch: the link is checked first, then the video is saved under its title. */
@RunWith(RobolectricTestRunner::class)
class AddVideoTest : BatchesTestSupport() {

    @Before
    fun setUp() = startWithBatch()

    /** The add-video form, as the tutor taps the add button on his batch's VIDEOS page. */
    private fun open(): AddResourceActivity {
        val batch = openBatch().apply { page<ResourcesFragment>("VIDEOS") }
        batch.findViewById<View>(R.id.fab_batch_details).performClick()
        // The form is built from the exact intent the batch screen started for a result, so it
        // carries that screen's extras.
        return Robolectric.buildActivity(AddResourceActivity::class.java, shadowOf(batch).nextStartedActivityForResult.intent).setup().get()
    }

    private fun AddResourceActivity.add(link: String, title: String) {
        // The same submit button is pressed twice: first to check the link and show the preview,
        // then to save the video under its title.
        binding.etEnterLink.setText(link)
        binding.btnSubmit.performClick()
        waitFor { binding.layoutPreview.visibility == View.VISIBLE }
        binding.etEnterTitle.setText(title)
        binding.btnSubmit.performClick()
        waitFor { isFinishing }
    }

    /**
     * Only resources carrying this batch's id count, so the organisation's free video, which has
     * no batchId, is excluded.
     */
    private fun videos() = server.store.find("resources") { it.has("batchId") && it.get("batchId").asLong == batchId }

    @Test
    fun addsTwoVideosOfTheBatchWhichItsVideosTabListsBesideTheFreeVideos() {
        // A free video of the organisation (of no batch), as its admin adds one.
        server.store.insert("resources", JsonObject().apply {
            addProperty("orgId", 101); addProperty("name", "Welcome"); addProperty("youtubeKey", "9bZkp7q19f0"); addProperty("visible", 1)
        })
        val first = open().apply { add("https://youtu.be/dQw4w9WgXcQ", "Algebra basics") }
        assertEquals(Activity.RESULT_OK, shadowOf(first).resultCode)
        // A short youtu.be link and a watch link with a time parameter both reduce to the bare
        // video key stored below.
        open().add("https://www.youtube.com/watch?v=9bZkp7q19f0&t=10", "Fractions revision")
        assertEquals(listOf("Algebra basics" to "dQw4w9WgXcQ", "Fractions revision" to "9bZkp7q19f0"),
            videos().map { it.get("name").asString to it.get("youtubeKey").asString })
        val tab = openBatch().page<ResourcesFragment>("VIDEOS")
        val list = tab.requireView().findViewById<ListView>(R.id.lv_items)
        // A lambda, so every call re-reads the adapter, which may still be missing or empty while
        // the tab loads.
        val rows = { (0 until (list.adapter?.count ?: 0)).map { list.adapter.getItem(it).toString() } }
        waitFor { rows().isNotEmpty() }
        assertEquals(listOf("Algebra basics", "Fractions revision"), rows())
        // Hidden from students, renamed (not to nothing).
        fun answer(tag: String, button: Int, name: String = "") {
            idle()
            tab.childFragmentManager.findFragmentByTag(tag)!!.requireView().run {
                findViewById<EditText>(R.id.et_input)?.setText(name)
                findViewById<View>(button).performClick()
            }
            idle()
        }
        // A tap on the first row asks through a message dialog, and confirming it marks that video
        // hidden.
        list.performItemClick(null, 0, 0)
        answer("CommonMessageDialog", R.id.btn_primary)
        waitFor { rows()[0] == "Algebra basics (hidden)" }
        // A long tap on the second row opens the rename input; the default empty name is refused
        // before the real one is sent.
        list.onItemLongClickListener.onItemLongClick(list, null, 1, 0)
        answer("CommonInputDialog", R.id.btn_positive)
        assertEquals("Enter a valid name", ShadowToast.getTextOfLatestToast())
        answer("CommonInputDialog", R.id.btn_positive, "Fractions part 2")
        val changed = listOf("Algebra basics (hidden)", "Fractions part 2")
        waitFor { rows() == changed }
        assertEquals(changed, rows())
        // The student's VIDEOS tab, on in the organisation's details, lists the visible one: his tap plays it, and neither
        // his tap nor his long tap asks to hide or rename it.
        signIn(202)
        // The student, signed in as user 202, joins the batch so that the batch can be opened from
        // his side.
        enrol(batchId)
        val own = studentsBatch()
        val seen = own.page<ResourcesFragment>("VIDEOS")
        val watched = seen.requireView().findViewById<ListView>(R.id.lv_items)
        waitFor { watched.adapter?.count == 1 }
        watched.onItemLongClickListener.onItemLongClick(watched, null, 0, 0)
        watched.performItemClick(null, 0, 0)
        idle()
        // Playback starts a view of the watch URL built from the video key.
        assertEquals("https://www.youtube.com/watch?v=9bZkp7q19f0", shadowOf(own).nextStartedActivity.dataString)
        // An empty child fragment list shows that neither the tap nor the long tap opened a hide
        // or rename dialog.
        assertTrue(seen.childFragmentManager.fragments.isEmpty())
    }

    @Test
    fun aLinkThatIsNoVideoAndAShortTitleAreRefused() {
        val screen = open()
        // A link that is not a YouTube video is refused at the first submit, before any preview is
        // shown.
        screen.binding.etEnterLink.setText("https://example.com/lesson")
        screen.binding.btnSubmit.performClick()
        assertEquals("Enter a valid YouTube video link", ShadowToast.getTextOfLatestToast())

        screen.binding.etEnterLink.setText("https://youtu.be/dQw4w9WgXcQ")
        screen.binding.btnSubmit.performClick()
        waitFor { screen.binding.layoutPreview.visibility == View.VISIBLE }
        // Three characters fall short of the five-character minimum, so nothing reaches the store.
        screen.binding.etEnterTitle.setText("Alg")
        screen.binding.btnSubmit.performClick()
        assertEquals("The title needs at least 5 characters", ShadowToast.getTextOfLatestToast())
        assertTrue(videos().isEmpty())
    }
}
