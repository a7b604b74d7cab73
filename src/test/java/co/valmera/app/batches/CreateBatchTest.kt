/*
 * Covers batch creation from the tutor's home. The Batches page's fab_action starts
 * CreateBatchActivity. Its submit stores the batch, starts the new batch's screen and finishes
 * with a result, which the home is handed by hand. createBatch chains these steps and returns the
 * opened batch screen. The test then checks each header, the stored codes and owner, and the order
 * of the Batches list.
 */
package co.valmera.app.batches

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import co.valmera.app.ui.tutor.createbatch.CreateBatchActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import co.valmera.app.ui.tutor.home.batcheslist.BatchesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A tutor of a new organisation creates batches from the home's Batches tab and opens them. */
@RunWith(RobolectricTestRunner::class)
class CreateBatchTest : TestSupport() {

    /** Creates a batch from the Batches tab's add button; the new batch opens and the home gets the result. */
    private fun HomeActivity.createBatch(name: String): BatchDetailsActivity {
        // Expects the home to be on its Batches page already, where this button starts the create
        // form.
        findViewById<View>(R.id.fab_action).performClick()
        val request = startedScreen(CreateBatchActivity::class.java)
        val form = Robolectric.buildActivity(CreateBatchActivity::class.java, request).setup().get()
        form.findViewById<EditText>(R.id.et_page_input).setText(name)
        form.findViewById<View>(R.id.btn_page_action).performClick()
        waitFor { form.isFinishing }
        // The form itself starts the new batch's screen; that intent is taken before the result
        // goes to the home.
        val opened = shadowOf(form).nextStartedActivity
        shadowOf(this).receiveResult(request, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        return Robolectric.buildActivity(BatchDetailsActivity::class.java, opened).setup().get()
    }

    @Test
    fun tutorCreatesTwoBatchesFromTheHomeAndOpensThem() {
        startServer()
        signIn(201)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val pager = home.findViewById<ViewPager>(R.id.view_pager_home)
        // The pager needs at least two pages before page 1, the Batches page, can be selected.
        waitFor { (pager.adapter?.count ?: 0) > 1 }
        pager.currentItem = 1
        idle()

        // A name under three letters is refused before anything is sent.
        home.findViewById<View>(R.id.fab_action).performClick()
        val first = Robolectric.buildActivity(CreateBatchActivity::class.java, startedScreen(CreateBatchActivity::class.java)).setup().get()
        first.findViewById<EditText>(R.id.et_page_input).setText("AB")
        first.findViewById<View>(R.id.btn_page_action).performClick()
        // Two letters fail the length check with a toast, and the form stays open.
        assertEquals(first.getString(R.string.batch_name_at_least_3_char), ShadowToast.getTextOfLatestToast())
        assertFalse(first.isFinishing)

        for (name in listOf("Physics 11", "Chemistry 12")) {
            // Both batches are created in turn from the same home, so the stored rows and the list
            // follow creation order.
            val batch = home.createBatch(name)
            val header = batch.findViewById<TextView>(R.id.tv_batch_name)
            waitFor { header.text.isNotEmpty() }
            assertEquals(name, header.text.toString())
        }
        val stored = server.store.find("batches") { true }
        assertEquals(listOf("PHYS1", "CHEM2"), stored.map { it.get("batchCode").asString })
        // Both batches are owned by the signed-in tutor 201.
        assertEquals(listOf(201L, 201L), stored.map { it.get("ownerId").asLong })

        // The Batches tab lists both; a row opens its batch.
        val tab = home.supportFragmentManager.fragments.filterIsInstance<BatchesFragment>().single()
        // Waits until the home's list shows both rows.
        waitFor { tab.listRows().size == 2 }
        assertEquals(listOf("Physics 11", "Chemistry 12"), tab.listRows().map { it.text.toString() })
        tab.listRows()[1].performClick()
        // Tapping the second row starts the batch screen with the second batch's code.
        assertEquals("CHEM2", startedScreen(BatchDetailsActivity::class.java)?.getStringExtra("PARAM_BATCH_CODE"))
    }
}
