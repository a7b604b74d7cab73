/*
 * Seeds two students whose requestedBatchIds hold the batch, then opens RequestedStudentsActivity
 * for it. The test presses buttons on rows of its StudentsFragment and reads the users back from
 * the store. Accept moves the batch id from requestedBatchIds into batchIds. After Remove, the
 * student's batchIds still lack the batch. Each step waits on the screen's toast rather than on
 * the store.
 */
package co.valmera.app.batches

import android.content.Intent
import android.view.View
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.tutor.batchdetails.students.RequestedStudentsActivity
import co.valmera.app.ui.tutor.batchdetails.students.StudentsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The tutor answers students' requests to join his batch: Accept adds the student, Remove turns the request down. */
@RunWith(RobolectricTestRunner::class)
class JoinRequestsTest : BatchesTestSupport() {

    /**
     * Store ids of the two requesting students, set in setUp.
     */
    private var kiran = 0L
    private var lata = 0L

    @Before
    fun setUp() {
        startWithBatch()
        kiran = student("Kiran Das", "9876543210", batchId, field = "requestedBatchIds")
        lata = student("Lata Iyer", "9876543211", batchId, field = "requestedBatchIds")
    }

    private fun open(): StudentsFragment {
        // The batch id is passed as an Int, though the test keeps it as a Long.
        val intent = Intent(app, RequestedStudentsActivity::class.java).putExtra("PARAM_BATCH_CODE", "MATHS7")
            .putExtra("PARAM_BATCH_ID", batchId.toInt()).putExtra("PARAM_BATCH_OWNER_ID", 201).putExtra("PARAM_IS_BATCH_PREMIUM", true)
        val screen = Robolectric.buildActivity(RequestedStudentsActivity::class.java, intent).setup().get()
        val fragment = screen.supportFragmentManager.findFragmentByTag("STUDENTS_FRAGMENT_TAG") as StudentsFragment
        // Waits until both requests are listed before any button is pressed.
        waitFor { fragment.adapter.itemCount == 2 }
        return fragment
    }

    /**
     * Finds the laid-out row by its shown name and clicks the given button in it. first throws if
     * no row has that name.
     */
    private fun StudentsFragment.press(name: String, button: Int) {
        val row = binding.recyclerView.rows()
            .first { it.findViewById<TextView>(R.id.tv_name).text.toString() == name }
        row.findViewById<View>(button).performClick()
    }

    /**
     * True only when the user has the field and it holds this batch's id. A missing field counts
     * as not in the batch.
     */
    private fun inBatch(id: Long, field: String) = user(id).has(field) && user(id).getAsJsonArray(field).any { it.asLong == batchId }

    @Test
    fun acceptAddsTheStudentAndRemoveTurnsTheRequestDown() {
        val fragment = open()
        // The toolbar title counts the pending requests.
        assertEquals("Join requests (2)", fragment.requireActivity().findViewById<TextView>(R.id.toolbar_title).text.toString())

        fragment.press("Kiran Das", R.id.btn_accept)
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.accepted_student_join_request) }
        assertTrue(inBatch(kiran, "batchIds"))
        assertFalse(inBatch(kiran, "requestedBatchIds"))
        assertEquals(app.getString(R.string.accepted_student_join_request), ShadowToast.getTextOfLatestToast())

        // The accepted row must leave the list before the second press, so rows are looked up
        // again.
        waitFor { fragment.adapter.itemCount == 1 }
        fragment.press("Lata Iyer", R.id.btn_remove)
        // The store changes before the answer reaches the screen: wait for the screen's toast.
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.rejected_student_join_request) }
        assertFalse(inBatch(lata, "batchIds"))
        assertEquals(app.getString(R.string.rejected_student_join_request), ShadowToast.getTextOfLatestToast())
    }
}
