/*
 * Tests the settings screen of an online store batch, both on its own and as reached from the
 * batch's detail screen. setUp stores the batch CHEM-1 on a course for the signed-in tutor 201,
 * and open builds the settings screen for any batch code. confirmDelete taps the delete row and
 * passes the screen's fragment manager to confirm. When the delete succeeds, the settings screen
 * finishes with a result, and handing that result back to the detail screen closes it too. When
 * the delete fails, the server's message is shown and the batch is kept.
 */
package co.valmera.app.store

import android.app.AlertDialog
import android.content.Intent
import android.view.Menu
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.valmera.app.ui.common.videostore.batchdetail.settings.OnlineBatchSettingsActivity
import co.valmera.app.ui.tutor.batchdetails.settings.batchTabsSettings.BatchTabsSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A tutor opens an online batch's settings: its tabs, or deleting it. */
@RunWith(RobolectricTestRunner::class)
class OnlineBatchSettingsTest : StoreTestSupport() {

    @Before
    fun setUp() {
        startServer()
        signIn(201)
        batch(course("Chemistry", 500f), "CHEM-1", "Morning batch")
    }

    /**
     * The code extra is nullable, so a test can open the screen for a batch that was never stored.
     */
    private fun open(code: String?) = Robolectric.buildActivity(OnlineBatchSettingsActivity::class.java,
        Intent(app, OnlineBatchSettingsActivity::class.java).putExtra(OnlineBatchSettingsActivity.PARAM_BATCH_CODE, code)).setup().get()

    private fun OnlineBatchSettingsActivity.confirmDelete() {
        findViewById<TextView>(R.id.tv_delete_batch).performClick()
        confirm(supportFragmentManager)
    }

    @Test
    fun aBatchThatIsGoneShowsTheServersMessage() {
        // CHEM-9 was never stored, so the server refuses the delete.
        val screen = open("CHEM-9")
        screen.confirmDelete()
        // The loading dialog comes first; the server's message follows it.
        fun message() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { shadowOf(it).message?.toString() }
        waitFor { message() == "No such batch" }
        assertEquals("No such batch", message())
        assertTrue(!screen.isFinishing)
        // The failed request removes nothing, so CHEM-1 is still the only batch.
        assertEquals(1, server.store.find("storeBatches", null).size)
    }

    /** The settings are reached from the bought batch's screen, which closes once the batch is deleted. */
    @Test
    fun tutorDeletesTheBatchFromItsSettings() {
        val batchScreen = Robolectric.buildActivity(OnlineBatchDetailActivity::class.java, Intent(app, OnlineBatchDetailActivity::class.java)
            .putExtra("PARAM_BATCH_CODE", "CHEM-1").putExtra("PARAM_BATCH_NAME", "Morning batch")).setup().get()
        assertEquals("Morning batch", batchScreen.supportActionBar?.title)
        // Menu.FIRST is the item id of the detail screen's first menu entry, the settings.
        shadowOf(batchScreen).clickMenuItem(Menu.FIRST)
        val next = shadowOf(batchScreen).nextStartedActivityForResult
        assertEquals(OnlineBatchSettingsActivity::class.java.name, next.intent.component?.className)
        assertEquals("CHEM-1", next.intent.getStringExtra(OnlineBatchSettingsActivity.PARAM_BATCH_CODE))
        val screen = Robolectric.buildActivity(OnlineBatchSettingsActivity::class.java, next.intent).setup().get()
        screen.confirmDelete()
        waitFor { screen.isFinishing }
        assertTrue(server.store.find("storeBatches", null).isEmpty())
        // The settings result is delivered to the detail screen by hand, because Robolectric does
        // not pass it back on its own.
        shadowOf(batchScreen).receiveResult(next.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        assertTrue(batchScreen.isFinishing)
    }

    @Test
    fun tabsOpenWithTheBatchCode() {
        val screen = open("CHEM-1")
        screen.findViewById<TextView>(R.id.tabs_settings).performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(BatchTabsSettingsActivity::class.java.name, next.component?.className)
        assertEquals("CHEM-1", next.getStringExtra("PARAM_BATCH_CODE"))
    }
}
