/*
 * Covers the tutor's students tab and how it gates test creation, both reached through the
 * add-students flow. The batch screen starts AddStudentsActivity, whose page action starts the
 * manual contact form, and each result is handed back by hand. One test checks the form's mobile
 * check and that added students appear, in order, on the active list. The other checks that
 * creating a test is blocked by a dialog until the batch has a student, and that the stored test
 * then lists exactly that student.
 */
package co.valmera.app.batches

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.assignClassTest
import co.valmera.app.ui.tutor.batchdetails.students.BatchStudentFragment
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.AddStudentsActivity
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addmanually.AddContactManuallyActivity
import co.valmera.app.ui.tutor.batchdetails.tests.BatchDetailsTestsFragment
import co.valmera.app.ui.tutor.createtest.CreateTestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The students tab shows the students a tutor adds at once; a batch's first test waits for its first student. */
@RunWith(RobolectricTestRunner::class)
class BatchStudentsTest : BatchesTestSupport() {

    @Before
    fun setUp() = startWithBatch()

    /**
     * Collects the text of the given view id from each laid-out row, skipping rows that lack the
     * view.
     */
    private fun RecyclerView.texts(id: Int): List<String> {
        return rows().mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }
    }

    @Test
    fun studentsAddedByHandShowOnTheStudentsTabAtOnce() {
        val screen = openBatch()
        val students = screen.page<BatchStudentFragment>("STUDENTS")
        val list = students.activeStudentsFragment.requireView().findViewById<RecyclerView>(R.id.recycler_view)

        // A number that is no mobile number is refused on the form, which stays open.
        students.binding.buttonAddStudents.performClick()
        // Built from the intent the batch screen recorded; the form below is built the same way
        // from the add screen's recorded intent.
        val add = Robolectric.buildActivity(AddStudentsActivity::class.java, shadowOf(screen).nextStartedActivityForResult.intent).setup().get()
        add.findViewById<View>(R.id.btn_page_action).performClick()
        val form = Robolectric.buildActivity(AddContactManuallyActivity::class.java, shadowOf(add).nextStartedActivityForResult.intent).setup().get()
        form.findViewById<EditText>(R.id.et_name).setText("Meera Nair")
        form.findViewById<EditText>(R.id.et_mobile).setText("12345")
        // option_1 submits the form. Here the five-digit number fails the mobile check.
        shadowOf(form).clickMenuItem(R.id.option_1)
        assertEquals(form.getString(R.string.enter_valid_mobile_numer), ShadowToast.getTextOfLatestToast())
        assertFalse(form.isFinishing)

        // Each pass opens the add flow again and waits for the name to show before the next pass,
        // so the list order below follows the order of adding.
        for ((name, mobile) in listOf("Meera Nair" to "9845033344", "Arjun Rao" to "9845033355")) {
            students.binding.buttonAddStudents.performClick()
            screen.addStudentByHand(name, mobile)
            waitFor { list.texts(R.id.tv_name).contains(name) }
        }
        // The order is checked too: the first added comes first.
        assertEquals(listOf("Meera Nair", "Arjun Rao"), list.texts(R.id.tv_name))
    }

    @Test
    fun aBatchsFirstTestWaitsForItsFirstStudent() {
        val screen = openBatch()
        val tests = screen.page<BatchDetailsTestsFragment>("TESTS")
        val create = tests.requireView().findViewById<View>(R.id.btn_create_test)
        waitFor { create.isShown }
        // With no students yet the tutor is asked to add some first.
        create.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(screen.getString(R.string.no_students_added), dialog.findViewById<TextView>(R.id.tv_title).text.toString())
        // The dialog's primary button starts the add-students flow, which addStudentByHand then
        // completes.
        dialog.findViewById<View>(R.id.btn_primary).performClick()
        screen.addStudentByHand("Meera Nair", "9845033344")
        // The second click waits until the batch reports one student.
        waitFor { (screen.getBatch()?.currentStudentsCount ?: 0) == 1 }

        create.performClick()
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        // With a student in the batch, the same button now starts the test form instead of the
        // dialog.
        assertEquals(CreateTestActivity::class.java.name, request.component!!.className)
        val form = Robolectric.buildActivity(CreateTestActivity::class.java, request).setup().get()
        // assignClassTest fills and submits the form. The form must end with RESULT_OK before its
        // result is handed back.
        assignClassTest(form, "Unit test 1")
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(form).resultIntent)
        val list = tests.requireView().findViewById<RecyclerView>(R.id.rv_tests)
        waitFor { list.texts(R.id.tv_test_name) == listOf("Unit test 1") }
        assertEquals(listOf("Unit test 1"), list.texts(R.id.tv_test_name))
        // Exactly one test is stored. Its studentIds hold only the id of the student added above,
        // looked up by phone number.
        val stored = server.store.find("tests") { true }.single()
        assertEquals(listOf(server.userByPhone("9845033344")!!.get("id").asLong), stored.getAsJsonArray("studentIds").map { it.asLong })
    }
}
