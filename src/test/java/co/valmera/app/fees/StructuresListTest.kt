/*
 * Seeds structures with storeStructure, opens StructuresSettingsActivity and reads its rows
 * through the recycler view, so the shown text comes from what the server list returned. Deleting
 * goes through a confirmation dialog. The test waits on the adapter count before it checks the
 * store.
 */
package co.valmera.app.fees

import android.view.View
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.payments.structure.FeeStructure
import co.valmera.app.ui.tutor.feemanagement.settings.structures.StructuresSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The tutor's structures list (StructuresSettingsActivity): load on start, edit and delete from a row, the row goes once the
 * server confirms, a failed load closes the screen.
 */
@RunWith(RobolectricTestRunner::class)
class StructuresListTest : FeesTestSupport() {

    @Before
    fun setUp() = startSignedIn()

    private fun open() = Robolectric.buildActivity(StructuresSettingsActivity::class.java).setup().get()

    private fun StructuresSettingsActivity.text(row: Int, id: Int) = binding.recyclerView.row(row).findViewById<TextView>(id).text.toString()

    @Test
    fun listShowsTheTutorsStructuresAndDeleteRemovesOne() {
        // The symbol is set before the screen opens, so the amount shows as "₹10,000".
        app.dataManager.setCurrencySymbol("₹")
        storeStructure("Term fee", listOf(5000, 5000))
        val yearly = storeStructure("Yearly", listOf(12000))
        val screen = open()
        waitFor { screen.adapter.itemCount == 2 }

        assertEquals("Term fee", screen.text(0, R.id.name_text))
        // 5000 + 5000 from storeStructure sums to 10,000 over two instalments, and autoStructure 1
        // shows as on.
        assertEquals("₹10,000 in 2 instalments", screen.text(0, R.id.amount_text))
        assertEquals("Auto fee structure: on", screen.text(0, R.id.auto_structure_text))

        screen.binding.recyclerView.row(0).findViewById<View>(R.id.edit_button).performClick()
        val edit = shadowOf(screen).nextStartedActivityForResult.intent
        // Edit hands the row's structure on as a parcel under "param_fee_structure".
        assertEquals("Term fee", edit.getParcelableExtra<FeeStructure>("param_fee_structure")!!.name)

        screen.binding.recyclerView.row(0).findViewById<View>(R.id.delete_button).performClick()
        // confirm accepts the delete dialog; the row goes only after the server answers, hence the
        // wait.
        confirm(screen.supportFragmentManager)
        waitFor { screen.adapter.itemCount == 1 }
        assertEquals("Yearly", screen.text(0, R.id.name_text))
        // Only the Yearly structure's id is left in the store.
        assertEquals(listOf(yearly.get("id").asInt), server.store.find("feeStructures", null).map { it.get("id").asInt })
    }

    @Test
    fun aFailedLoadClosesTheScreen() {
        // Stopping the server first makes the initial load fail.
        server.stop()
        val screen = open()
        waitFor { screen.isFinishing }
        assertTrue(screen.isFinishing)
    }
}
