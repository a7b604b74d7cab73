package co.valmera.app.batches

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ListView
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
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

    private fun open(): AddResourceActivity {
        val batch = BatchBaseModel().apply { batchId = this@AddVideoTest.batchId.toInt(); batchCode = "MATHS7"; name = "Maths 7" }
        val intent = Intent(app, AddResourceActivity::class.java).putExtra("PARAM_FREE_RESOURCE", false).putExtra("param_batch_details", batch)
        return Robolectric.buildActivity(AddResourceActivity::class.java, intent).setup().get()
    }

    private fun AddResourceActivity.add(link: String, title: String) {
        binding.etEnterLink.setText(link)
        binding.btnSubmit.performClick()
        waitFor { binding.layoutPreview.visibility == View.VISIBLE }
        binding.etEnterTitle.setText(title)
        binding.btnSubmit.performClick()
        waitFor { isFinishing }
    }

    private fun videos() = server.store.find("resources") { it.has("batchId") && it.get("batchId").asLong == batchId }

    @Test
    fun addsTwoVideosOfTheBatchWhichItsVideosTabListsBesideTheFreeVideos() {
        // A free video of the organisation (of no batch), as its admin adds one.
        server.store.insert("resources", JsonObject().apply {
            addProperty("orgId", 101); addProperty("name", "Welcome"); addProperty("youtubeKey", "9bZkp7q19f0"); addProperty("visible", 1)
        })
        val first = open().apply { add("https://youtu.be/dQw4w9WgXcQ", "Algebra basics") }
        assertEquals(Activity.RESULT_OK, shadowOf(first).resultCode)
        open().add("https://www.youtube.com/watch?v=9bZkp7q19f0&t=10", "Fractions revision")
        assertEquals(listOf("Algebra basics" to "dQw4w9WgXcQ", "Fractions revision" to "9bZkp7q19f0"),
            videos().map { it.get("name").asString to it.get("youtubeKey").asString })
        val list = openBatch().page<ResourcesFragment>("VIDEOS").requireView().findViewById<ListView>(R.id.lv_items)
        waitFor { (list.adapter?.count ?: 0) > 0 }
        assertEquals(listOf("Algebra basics", "Fractions revision"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
    }

    @Test
    fun aLinkThatIsNoVideoAndAShortTitleAreRefused() {
        val screen = open()
        screen.binding.etEnterLink.setText("https://example.com/lesson")
        screen.binding.btnSubmit.performClick()
        assertEquals("Enter a valid YouTube video link", ShadowToast.getTextOfLatestToast())

        screen.binding.etEnterLink.setText("https://youtu.be/dQw4w9WgXcQ")
        screen.binding.btnSubmit.performClick()
        waitFor { screen.binding.layoutPreview.visibility == View.VISIBLE }
        screen.binding.etEnterTitle.setText("Alg")
        screen.binding.btnSubmit.performClick()
        assertEquals("The title needs at least 5 characters", ShadowToast.getTextOfLatestToast())
        assertTrue(videos().isEmpty())
    }
}
