/*
 * Tests a tutor's results screen for one offline test in a two-student batch, under Robolectric.
 * setUp signs in account 201, makes the Chemistry 8 batch with Anu Das and the enrolled account,
 * and stores the Acids test out of 20 for both students. open() builds the results screen by hand
 * from batch and test models made with Gson, then waits for its stats to load. Each test then
 * enters marks through the marks sheet, deletes the test through the options menu, or moves it
 * through the update screen. After each action the test server's store is checked.
 */
package co.valmera.app.tests

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.databinding.ItemEditMarksBinding
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.ui.tutor.testdetails.TestPerformanceActivity
import co.valmera.app.ui.tutor.testdetails.editmarks.EditTestMarksFragment
import co.valmera.app.ui.tutor.testdetails.stats.TestStatsFragment
import co.valmera.app.ui.tutor.testdetails.testupdate.UpdateTestActivity
import co.valmera.app.ui.tutor.upgradepro.UpgradeProTutorFragment
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** A tutor's test results: marks for two students, statistics, deleting; editing a test's time. */
@RunWith(RobolectricTestRunner::class)
class TestResultsTest : TestSupport() {

    /**
     * These hold the ids of the batch and test made in setUp, which go into the intent extras and
     * are used to look the test up in the store.
     */
    private var batchId = 0L
    private var testId = 0L

    @Before
    fun setUp() {
        startServer()
        signIn(201)
        batchId = batch("CHE8", "Chemistry 8").get("id").asLong
        val anu = student("Anu Das", "9000000077", batchId)
        enrol(batchId)
        // studentIds lists account 202 and Anu Das, the two students whose marks are entered.
        testId = batchTest(batchId, "Acids", "offline", "totalMarks" to 20, "isAllSelected" to 1, "selectedIdArray" to listOf<Long>(),
            "unselectedIdArray" to listOf<Long>(), "studentIds" to listOf(202L, anu))
    }

    /** The batch as the tests tab hands it on; ownerPremiumStatus 1 is the owner's paid plan (set by the test alone). */
    private fun open(premium: Int = 1): TestPerformanceActivity {
        // premium becomes ownerPremiumStatus, and the delete test passes 0 to make an unpaid
        // owner.
        val batch = Gson().fromJson("""{"batchId": $batchId, "batchCode": "CHE8", "name": "Chemistry 8", "ownerId": 201,
            "ownerPremiumStatus": $premium}""", BatchBaseModel::class.java)
        val test = Gson().fromJson("""{"batchTestId": $testId, "testName": "Acids", "testType": 2, "batchCode": "CHE8",
            "startTime": "2030-03-01T09:00:00.000Z"}""", TestBaseModel::class.java)
        // The test is passed as not ongoing, with default co-owner settings.
        val intent = Intent(app, TestPerformanceActivity::class.java).putExtra("param_test", test).putExtra("param_batch_details", batch)
            .putExtra("param_coowner_settings", BatchCoownerSettings()).putExtra("param_is_ongoing", false)
        // Waits for batchStats so callers find the marks sheet or the stats already in place.
        return Robolectric.buildActivity(TestPerformanceActivity::class.java, intent).setup().get().also { waitFor { it.batchStats != null } }
    }

    /**
     * Types the maximum, puts mark i into student row i and saves; rows beyond the marks given are
     * left as they are.
     */
    private fun EditTestMarksFragment.enter(max: String, vararg marks: String) {
        requireView().findViewById<EditText>(R.id.et_max_marks).setText(max)
        val rows = requireView().findViewById<LinearLayout>(R.id.ll_students)
        marks.forEachIndexed { i, m -> ItemEditMarksBinding.bind(rows.getChildAt(i)).etMarks.setText(m) }
        requireView().findViewById<View>(R.id.btn_save).performClick()
    }

    @Test
    fun tutorUploadsMarksForTwoStudentsThenSeesTheStats() {
        val screen = open()
        val marks = screen.supportFragmentManager.findFragmentByTag(EditTestMarksFragment.TAG) as EditTestMarksFragment
        // Marks above the maximum are refused before anything is sent.
        marks.enter("20", "25", "12")
        // 25 is over the maximum of 20, so only the toast comes back and no save happens.
        assertEquals(screen.getString(R.string.marks_more_than_max), ShadowToast.getTextOfLatestToast())
        marks.enter("20", "18", "12")
        // The stats page appears only after the marks have been saved.
        waitFor { screen.supportFragmentManager.findFragmentByTag(TestStatsFragment.TAG) != null }
        assertEquals(screen.getString(R.string.marks_uploaded_successfully_exclamation), ShadowToast.getTextOfLatestToast())

        val stats = screen.supportFragmentManager.findFragmentByTag(TestStatsFragment.TAG) as TestStatsFragment
        waitFor { stats.view != null }
        // Both students appeared, with 18 and 12 out of 20.
        assertEquals("2", stats.binding.appearedStudentsText.text.toString())
        // The average is (18 + 12) / 2 = 15, shown with two decimals; as a share of 20 that is
        // 75%, shown as grade B.
        assertEquals("15.00", stats.binding.avgMarksText.text.toString())
        assertEquals("B", stats.binding.avgGradeText.text.toString())
        // Of the six grade bars, 18/20 = 90% and 12/20 = 60% put one student each in the first and
        // third.
        assertEquals(listOf(1f, 0f, 1f, 0f, 0f, 0f), stats.binding.gradeChart.values)
        // Rows come by name (Anu 18, Ravi 12); sorting by score, ascending, puts the lower mark first.
        val rows = stats.binding.studentsRecyclerView
        // (The rows the screen first asks for must be in before the sorted ones are asked for.)
        waitFor { rows.adapter?.itemCount == 2 && !stats.presenter.isLoading() }
        stats.binding.scoreSortLayout.performClick()
        // Reads the name in the first row, or null while the list is empty, so waitFor keeps
        // polling instead of failing.
        fun firstName(): String? {
            return rows.rows().firstOrNull()?.findViewById<TextView>(R.id.tv_student_name)?.text?.toString()
        }
        waitFor { firstName() == "Ravi Kumar" }
        assertEquals("Ravi Kumar", firstName())
    }

    @Test
    fun tutorDeletesTheTestButAnUnpaidOwnerIsStopped() {
        val unpaid = open(premium = 0)
        // An unpaid owner's screen shows the upgrade prompt, and delete then opens no confirmation
        // dialog.
        assertNotNull(unpaid.supportFragmentManager.findFragmentByTag(UpgradeProTutorFragment.TAG))
        unpaid.onOptionsItemSelected(RoboMenuItem(R.id.option_delete))
        idle()
        assertNull(unpaid.supportFragmentManager.findFragmentByTag(CommonMessageDialog.TAG))

        val screen = open()
        screen.onOptionsItemSelected(RoboMenuItem(R.id.option_delete))
        confirm(screen.supportFragmentManager)
        // Once the delete is confirmed, the screen closes with the result code checked below, and
        // the test is gone from the store.
        waitFor { screen.isFinishing }
        assertEquals(4544, shadowOf(screen).resultCode)
        assertNull(server.store.get("tests", testId))
    }

    @Test
    fun tutorMovesTheTestToAnotherDay() {
        val screen = open()
        screen.onOptionsItemSelected(RoboMenuItem(R.id.option_edit))
        // The edit option starts the update screen, and its intent is used to build that screen.
        val started = shadowOf(screen).nextStartedActivity
        val edit = Robolectric.buildActivity(UpdateTestActivity::class.java, started).setup().get()
        idle()
        // The type step keeps the type and name; the timings step takes the new date and time.
        edit.findViewById<View>(R.id.btn_done).performClick()
        idle()
        // The new date is three days from now; Calendar's months are 0-based, which is what
        // updateDate expects.
        val at = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 3) }
        edit.findViewById<View>(R.id.tv_test_date).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        edit.findViewById<View>(R.id.tv_test_time).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            // Time values are 24-hour, here 16:45.
            updateTime(16, 45)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        edit.findViewById<View>(R.id.btn_assign).performClick()
        waitFor { edit.isFinishing }
        assertEquals(5022, shadowOf(edit).resultCode)
        // The stored testTime ends with the chosen time and zero seconds.
        assertTrue(server.store.get("tests", testId).get("testTime").asString.endsWith("16:45:00"))
        // Moving the test keeps both assigned students.
        assertEquals(2, server.store.get("tests", testId).getAsJsonArray("studentIds").size())
    }
}
