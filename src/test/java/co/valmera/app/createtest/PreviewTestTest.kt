/*
 * Checks PreviewTestActivity with and without a Topic extra; no server is started here. topic
 * builds a Topic from JSON, and start puts it under param_test, leaving the extra out when it is
 * null. start returns the controller unbuilt, so each test calls setup itself. With a topic, the
 * title is its name and the web view loads the file through the Google Docs viewer. The file URL
 * is encoded there with Uri.encode.
 */
package co.valmera.app.createtest

import android.app.Activity
import android.content.Intent
import android.net.Uri
import co.valmera.app.R
import co.valmera.app.data.model.tests.Topic
import co.valmera.app.ui.tutor.createtest.selecttopic.PreviewTestActivity
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

/** The tutor previews a topic's question file and picks it. */
@RunWith(RobolectricTestRunner::class)
class PreviewTestTest {

    private fun topic(name: String, url: String): Topic =
        Gson().fromJson("""{"id": 7, "name": "$name", "onlineTestType": 2, "previewUrl": "$url"}""", Topic::class.java)

    private fun start(topic: Topic?) = Robolectric.buildActivity(PreviewTestActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), PreviewTestActivity::class.java).apply { topic?.let { putExtra("param_test", it) } })

    @Test
    fun showsTheTopicFileInTheDocsViewerAndReturnsOkOnSelect() {
        // A .pdf and a .docx URL both go through the same viewer URL, so the file type makes no
        // difference.
        for ((name, url) in listOf("Algebra basics" to "http://files.test/algebra.pdf", "Optics" to "http://files.test/optics.docx")) {
            val screen = start(topic(name, url)).setup().get()
            assertEquals(name, screen.supportActionBar!!.title)
            assertEquals("http://docs.google.com/gview?embedded=true&url=${Uri.encode(url)}", shadowOf(screen.binding.webView).lastLoadedUrl)

            // Menu item option_1 selects the topic, which finishes the screen with RESULT_OK.
            screen.onOptionsItemSelected(RoboMenuItem(R.id.option_1))
            assertTrue(screen.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        }
    }

    @Test
    fun withoutATopicItSaysSoAndCloses() {
        // Without param_test, setup alone shows the error toast and finishes the screen.
        val screen = start(null).setup().get()
        assertEquals(screen.getString(R.string.error_viewing_test), ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }
}
