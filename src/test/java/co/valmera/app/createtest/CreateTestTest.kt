/*
 * Robolectric tests for a tutor's test-creation flow, the student picker for a test, and adding
 * subjects to a batch, all run against the in-test server store. setUp starts the server, signs
 * in, creates batch PHY9 with an empty subjects array and enrols in it, keeping batchId for the
 * intents. open hands CreateTestActivity a BatchBaseModel parsed from JSON, and chooseOffline
 * fills and submits the first step. The tests then drive views by id and assert on toasts, the
 * activity result and the stored "tests" or "batches" records.
 */
package co.valmera.app.createtest

import android.view.View
import co.valmera.app.TestSupport
import co.valmera.app.pickDateAndTime
import android.app.Activity
import android.content.Intent
import android.widget.EditText
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.ui.tutor.createbatch.batchupdate.UpdateBatchActivity
import co.valmera.app.ui.tutor.createtest.CreateTestActivity
import co.valmera.app.ui.tutor.createtest.assignTest.AssignTestToStudentsActivity
import com.google.gson.Gson
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** A tutor assigns a class test with sections to a batch through CreateTestActivity's steps; the stub stores it. */
@RunWith(RobolectricTestRunner::class)
class CreateTestTest : TestSupport() {

    /**
     * Set in setUp from the created batch record; it is 0 until then.
     */
    private var batchId = 0L

    @Before
    fun setUp() {
        startServer()
        signIn(201)
        // batch returns the stored record, whose "id" is read here. The subjects array is left
        // empty so the last test has subjects to add.
        batchId = batch("PHY9", "Physics 9", "subjects" to JsonArray()).get("id").asLong
        // After this the batch holds one student. The student-picker test finds it as id 202
        // beside the Meera it adds.
        enrol(batchId)
    }

    private fun open(): CreateTestActivity {
        // The batch's id and code match the record made in setUp, so the screens and the server
        // agree on the batch.
        val batch = Gson().fromJson("""{"batchId": $batchId, "batchCode": "PHY9", "name": "Physics 9", "courseId": 0}""",
            BatchBaseModel::class.java)
        val intent = Intent(app, CreateTestActivity::class.java).putExtra("param_batch_details", batch)
        // idle is run after setup and before the test touches any view.
        return Robolectric.buildActivity(CreateTestActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Offline type, name, then done make up the first step. A name under four characters keeps the
     * flow on this step, as shortNameOrMarksBeyondTotalAreRefused shows.
     */
    private fun CreateTestActivity.chooseOffline(name: String) {
        findViewById<View>(R.id.rb_offline).performClick()
        findViewById<EditText>(R.id.et_test_name).setText(name)
        findViewById<View>(R.id.btn_done).performClick()
        idle()
    }

    @Test
    fun tutorAssignsClassTestWithSections() {
        val activity = open()
        activity.chooseOffline("Unit test 1")
        // Two days ahead at 10:30 keeps the test time in the future. The stored testTime must then
        // end with 10:30:00.
        val at = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 2); set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 30) }
        pickDateAndTime(activity, R.id.tv_test_date, R.id.tv_test_time, at)
        // Assigning opens the section step for the signed-in tutor.
        activity.findViewById<View>(R.id.btn_assign).performClick()
        idle()

        // The logged-in tutor gets the section step: two sections, whose marks make the total.
        activity.findViewById<EditText>(R.id.et_section_name).setText("Mechanics")
        activity.findViewById<EditText>(R.id.et_section_marks).setText("30")
        activity.findViewById<View>(R.id.btn_add_section).performClick()
        activity.findViewById<EditText>(R.id.et_section_name).setText("Optics")
        activity.findViewById<EditText>(R.id.et_section_marks).setText("20")
        activity.findViewById<View>(R.id.btn_add_section).performClick()
        // 30 plus 20 fills the total field with 50 without it being typed.
        assertEquals("50", activity.findViewById<EditText>(R.id.et_total_marks).text.toString())
        activity.findViewById<View>(R.id.btn_submit).performClick()
        waitFor { activity.isFinishing }

        assertTrue(activity.isFinishing)
        // Success shows the toast, finishes the activity and sets RESULT_OK.
        assertEquals(activity.getString(R.string.test_assigned_successfully), ShadowToast.getTextOfLatestToast())
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The result intent carries the created TestBaseModel under param_test. Its batchTestId
        // must equal the stored record's id.
        val created = result.resultIntent.getParcelableExtra<TestBaseModel>("param_test")!!
        // single fails unless exactly one test was stored.
        val stored = server.store.find("tests", null).single()
        assertEquals(stored.get("id").asInt, created.batchTestId)
        assertEquals("Unit test 1", stored.get("testName").asString)
        assertEquals("offline", stored.get("testType").asString)
        assertEquals(1, stored.get("isSectionEnabled").asInt)
        assertEquals(50, stored.get("totalMarks").asInt)
        assertEquals(listOf("Mechanics", "Optics"), stored.getAsJsonArray("sections").map { it.asJsonObject.get("name").asString })
        // The test is assigned to the batch's one enrolled student.
        assertEquals(listOf(202L), stored.getAsJsonArray("studentIds").map { it.asLong })
        assertTrue(stored.get("testTime").asString.endsWith("10:30:00"))
    }

    @Test
    fun shortNameOrMarksBeyondTotalAreRefused() {
        val activity = open()
        // A class test name under four characters stays on the first step.
        activity.chooseOffline("UT")
        assertEquals(activity.getString(R.string.enter_test_name_alert), ShadowToast.getTextOfLatestToast())
        // No TestTimingsFragment was added, which shows the flow did not move on.
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("TestTimingsFragment"))

        // The same activity is reused, and a four-or-more character name now moves on.
        activity.chooseOffline("Unit test 2")
        // One day ahead at the current time, so the chosen moment is in the future.
        pickDateAndTime(activity, R.id.tv_test_date, R.id.tv_test_time, Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) })
        activity.findViewById<View>(R.id.btn_assign).performClick()
        idle()
        // A section without marks is not added; sections worth more than the typed total are refused by the server.
        activity.findViewById<EditText>(R.id.et_section_name).setText("Mechanics")
        activity.findViewById<View>(R.id.btn_add_section).performClick()
        // A section with a name but no marks is refused with the enter_section_details toast.
        assertEquals(activity.getString(R.string.enter_section_details), ShadowToast.getTextOfLatestToast())
        activity.findViewById<EditText>(R.id.et_section_marks).setText("30")
        activity.findViewById<View>(R.id.btn_add_section).performClick()
        // The typed total of 20 is below the 30 marks of the one section.
        activity.findViewById<EditText>(R.id.et_total_marks).setText("20")
        activity.findViewById<View>(R.id.btn_submit).performClick()
        // The wait ends on any toast that differs from the section toast. Its text is not checked;
        // only the outcome below is.
        waitFor { ShadowToast.getTextOfLatestToast() != activity.getString(R.string.enter_section_details) }
        assertFalse(activity.isFinishing)
        // The refused submit stored nothing and kept the activity open.
        assertTrue(server.store.find("tests", null).isEmpty())
    }

    @Test
    fun tutorChoosesTheBatchsStudentsForTheTest() {
        // student returns the new student's id, used as an Int in the extras and assertions.
        val meera = student("Meera", "9000000019", batchId).toInt()
        // With PARAM_IS_ALL_SELECTED 1 the ids go under PARAM_UNSELECTED_IDS, otherwise under
        // PARAM_SELECTED_IDS. Each build waits until the list has its adapter.
        fun open(all: Int, ids: ArrayList<Int>) = Robolectric.buildActivity(AssignTestToStudentsActivity::class.java,
            Intent(app, AssignTestToStudentsActivity::class.java).putExtra("PARAM_BATCH_CODE", "PHY9").putExtra("PARAM_IS_ALL_SELECTED", all)
                .putIntegerArrayListExtra(if (all == 1) "PARAM_UNSELECTED_IDS" else "PARAM_SELECTED_IDS", ids)).setup().get()
                .also { screen -> waitFor { screen.binding.lvStudents.adapter != null } }
        // All selected and none unselected, so both students start ticked.
        val screen = open(1, arrayListOf())
        val list = screen.binding.lvStudents
        assertEquals(2, list.checkedItemCount)
        // Meera's row is found by the item's text rather than by an assumed position.
        val meeraRow = (0 until list.count).first { list.getItemAtPosition(it) == "Meera" }
        (0 until list.count).forEach { list.setItemChecked(it, false) }
        // With every row unticked, done shows the toast and keeps the screen open.
        screen.binding.btnDone.performClick()
        assertEquals(screen.getString(R.string.select_at_least_one_student_double_exclamation), ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)

        // Only Meera is ticked, so the result stops being "all selected".
        list.setItemChecked(meeraRow, true)
        screen.binding.btnDone.performClick()
        val result = shadowOf(screen).resultIntent
        // The result lists Meera as selected and the setUp student 202 as unselected. It reports a
        // student count of 2 and names Meera as the first selected.
        assertEquals(0, result.getIntExtra("PARAM_IS_ALL_SELECTED", -1))
        assertEquals(listOf(meera), result.getIntegerArrayListExtra("PARAM_SELECTED_IDS"))
        assertEquals(listOf(202), result.getIntegerArrayListExtra("PARAM_UNSELECTED_IDS"))
        assertEquals(2, result.getIntExtra("PARAM_STUDENT_COUNT", 0))
        assertEquals("Meera", result.getStringExtra("FIRST_SELECTED_STUDENT"))
        // Reopened with that selection, only Meera is ticked.
        val again = open(0, arrayListOf(meera)).binding.lvStudents
        assertEquals(1, again.checkedItemCount)
        // The row index found earlier is reused, which relies on the list keeping the same order.
        assertTrue(again.isItemChecked(meeraRow))
    }

    @Test
    fun tutorAddsTheSubjectsTheBatchLacks() {
        // This JSON has no courseId, unlike the one open uses.
        val batch = Gson().fromJson("""{"batchId": $batchId, "batchCode": "PHY9", "name": "Physics 9"}""", BatchBaseModel::class.java)
        val screen = Robolectric.buildActivity(UpdateBatchActivity::class.java, Intent().putExtra("param_batch_details", batch)).setup().get()
        // Done with the subjects field empty shows the enter_batch_subjects toast.
        screen.binding.btnDone.performClick()
        assertEquals(screen.getString(R.string.enter_batch_subjects), ShadowToast.getTextOfLatestToast())
        // The trailing comma leaves an empty piece that is not stored. Two subjects result, with
        // surrounding spaces removed.
        screen.binding.etSubjects.setText("Mechanics, Optics,")
        screen.binding.btnDone.performClick()
        waitFor { screen.isFinishing }
        assertEquals(12311, shadowOf(screen).resultCode)
        // The subjects are stored on the batch record as objects with a name, in the order typed.
        assertEquals(listOf("Mechanics", "Optics"),
            server.store.get("batches", batchId).getAsJsonArray("subjects").map { it.asJsonObject.get("name").asString })
    }
}
