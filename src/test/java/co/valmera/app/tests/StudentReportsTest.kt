/*
 * Covers what a student's account sees of its batch: the reports dashboard of marked tests, split
 * by test type, and the month-by-month attendance tab, where a class the student attended can be
 * rated. setUp makes the Maths 7 batch, backdates its creation and enrols the student. The tests
 * put tests, results and attendance sheets straight into the test server's store before opening
 * the screens, so the screens show what the store holds. Results and attendance entries are
 * written for student 202 only, which the checks for both 202 and 203 rely on. The last test opens
 * a tutor-side attendance screen without a student.
 */
package co.valmera.app.tests

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.batches.BatchesTestSupport
import co.valmera.app.ui.common.dynamicscreen.DynamicScreenActivity
import co.valmera.app.ui.student.attendance.StudentAttendanceFragment
import co.valmera.app.ui.student.attendance.feedback.PostFeedbackFragment
import co.valmera.app.ui.student.dashboard.StudentDashboardFragment
import co.valmera.app.ui.tutor.studentDetails.studentattendance.StudentAttendanceActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The student's and parent's reports dashboard and monthly attendance with rating a class. */
@RunWith(RobolectricTestRunner::class)
class StudentReportsTest : BatchesTestSupport() {

    @Before
    fun setUp() {
        startServer()
        batchId = batch("MAT7", "Maths 7").get("id").asLong
        // Made on 5 January 2024, so its students look back at the months since.
        server.store.update("batches", batchId, JsonObject().apply { addProperty("createdAt", 1704448800000) })
        enrol(batchId)
    }

    /**
     * Returns the text of view id in row pos, and fails if that row has no such view.
     */
    private fun RecyclerView.texts(pos: Int, id: Int): String {
        return row(pos).findViewById<TextView>(id).text.toString()
    }

    /**
     * Each test is dated 1 February 2024 and marked out of 50, with one result for student 202; a
     * null marks value stores a null mark.
     */
    private fun addTest(name: String, type: String, marks: Double?) {
        val id = batchTest(batchId, name, type, "testTime" to "2024-02-01 10:00:00", "totalMarks" to 50)
        server.store.insert("results", JsonObject().apply {
            addProperty("batchTestId", id); addProperty("studentId", 202); addProperty("marks", marks)
        })
    }

    @Test
    fun studentAndParentSeeTestsOfTheBatchByType() {
        addTest("Algebra", "offline", 40.0)
        addTest("Geometry quiz", "online", 25.0)
        // Account 203 sees the same rows as 202, even though the results are stored for 202 alone.
        for (user in listOf(202L, 203L)) {
            signIn(user)
            // As the reports screen opens it.
            val reports = Robolectric.buildActivity(DynamicScreenActivity::class.java,
                Intent(app, DynamicScreenActivity::class.java).putExtra("EXTRA_PARAM_ONE", "SCREEN_REPORTS")).setup().get()
            val dashboard = reports.supportFragmentManager.fragments.filterIsInstance<StudentDashboardFragment>().single()
            waitFor { dashboard.binding.rvTests.adapter!!.itemCount > 0 }
            // Offline tests first; the sort menu switches to the online ones.
            assertEquals(1, dashboard.binding.rvTests.adapter!!.itemCount)
            assertEquals("Algebra", dashboard.binding.rvTests.texts(0, R.id.tv_test_name))
            // Marks show with two decimals over the total.
            assertEquals("40.00 / 50.00", dashboard.binding.rvTests.texts(0, R.id.tv_marks))
            // The chart plots the percentage: 40 out of 50 is 80.
            assertEquals(listOf(80f), dashboard.binding.lcPerformance.values)
            dashboard.binding.sortContainer.performClick()
            // Picks the online option from the popup menu that the sort container opened.
            ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.sort_option_online, 0)
            assertEquals("Geometry quiz", dashboard.binding.rvTests.texts(0, R.id.tv_test_name))
        }
    }

    /**
     * Inserts one attendance sheet for the batch on date, with a single entry for student 202 (1
     * present, 0 absent), and returns its stored id; topic goes into the JSON unescaped, so it
     * must contain no quote or backslash.
     */
    private fun addSheet(date: String, present: Int, topic: String) =
        server.store.insert("attendance", JsonParser.parseString("""{"batchId": $batchId, "date": "$date", "classId": -1,
            "topic": "$topic", "entries": {"202": $present}}""").asJsonObject).get("id").asLong

    /** The attendance tab of the student's batch, as he opens the batch and taps the tab, once its month has come. */
    private fun attendance(): StudentAttendanceFragment {
        // Waiting for the total to fill in keeps callers from reading the tab before its data
        // loads.
        return studentsBatch().page<StudentAttendanceFragment>(app.getString(R.string.view_pager_batch_details_attendance))
            .also { f -> waitFor { f.binding.tvTotalAttendance.text.isNotEmpty() } }
    }

    @Test
    fun studentMovesBetweenMonthsAndRatesAClass() {
        signIn(202)
        val now = Calendar.getInstance()
        // Dates are written as yyyy-MM-dd with Locale.US, whatever the device's locale.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val today = day.format(now.time)
        // Calendar.add works on a copy, moving back one month and clamping the day when last month
        // is shorter, so 31 March gives the last day of February.
        val lastMonth = day.format((now.clone() as Calendar).apply { add(Calendar.MONTH, -1) }.time)
        // There are three sheets: Fractions today (present), Decimals today (absent) and Ratios
        // last month (present).
        val sheet = addSheet(today, 1, "Fractions")
        addSheet(today, 0, "Decimals")
        addSheet(lastMonth, 1, "Ratios")

        val fragment = attendance()
        // The totals span every month: present at Fractions and Ratios, 2 of 3 sheets; the month
        // line counts only this month, 1 of 2.
        assertEquals("2", fragment.binding.tvTotalPresent.text.toString())
        assertEquals("3", fragment.binding.tvTotalAttendance.text.toString())
        assertEquals(fragment.getString(R.string.label_attendance_ratio, 1, 2), fragment.binding.tvMonthRatio.text.toString())
        assertEquals(2, fragment.binding.rvAttendance.adapter!!.itemCount)
        // The next month is beyond the current one: nothing changes; the previous month has one class.
        fragment.binding.ivNextMonth.performClick()
        fragment.binding.ivPrevMonth.performClick()
        waitFor { fragment.binding.rvAttendance.adapter!!.itemCount == 1 }
        assertEquals("Ratios", fragment.binding.rvAttendance.texts(0, R.id.tv_topic))

        // Back in this month, the student taps the attended class and gives it four stars, not none.
        fragment.binding.ivNextMonth.performClick()
        waitFor { fragment.binding.rvAttendance.adapter!!.itemCount == 2 }
        // rate looks the row up by topic, so the order of the list does not matter.
        val rating = fragment.rate("Fractions")
        assertEquals("Topic: Fractions", rating.findViewById<TextView>(R.id.topic_text).text.toString())
        rating.findViewById<View>(R.id.submit_button).performClick()
        // A submit with no stars is refused with a toast, and nothing is stored.
        assertEquals("Select a rating", ShadowToast.getTextOfLatestToast())
        rating.findViewById<RatingBar>(R.id.rating_bar).rating = 4f
        // Setting the rating reveals the field for written feedback.
        assertEquals(View.VISIBLE, rating.findViewById<View>(R.id.feedback_layout).visibility)
        rating.findViewById<EditText>(R.id.feedback_edit_text).setText("Clear explanations")
        rating.findViewById<View>(R.id.submit_button).performClick()
        waitFor { server.store.find("classFeedback", null).isNotEmpty() }
        val stored = server.store.find("classFeedback", null).single()
        // The feedback is tied to the Fractions sheet through the id that addSheet returned.
        assertEquals(sheet, stored.get("attendanceId").asLong)
        assertEquals(4, stored.get("rating").asInt)
        assertEquals("Clear explanations", stored.get("feedback").asString)
        // The feedback sheet closes once the submit has been stored.
        assertTrue(fragment.childFragmentManager.findFragmentByTag(PostFeedbackFragment.TAG) == null)
    }

    /** Taps the class on [topic] in the attendance list and returns the feedback sheet it opens. */
    private fun StudentAttendanceFragment.rate(topic: String): View {
        // first() throws if no row has this topic.
        val row = (0 until binding.rvAttendance.adapter!!.itemCount).first { binding.rvAttendance.texts(it, R.id.tv_topic) == topic }
        binding.rvAttendance.row(row).performClick()
        // Idles so the sheet's fragment transaction commits before the lookup.
        idle()
        return (childFragmentManager.findFragmentByTag(PostFeedbackFragment.TAG) as PostFeedbackFragment).requireView()
    }

    @Test
    fun aStudentAbsentFromAClassCannotRateIt() {
        signIn(202)
        // One sheet for today, with student 202 marked absent.
        addSheet(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().time), 0, "Decimals")
        val rating = attendance().rate("Decimals")
        // For an absent student the sheet hides the attended section and the submit button, so no
        // rating can be sent.
        assertEquals(View.GONE, rating.findViewById<View>(R.id.present_layout).visibility)
        assertEquals(View.GONE, rating.findViewById<View>(R.id.submit_button).visibility)
    }

    @Test
    fun aTutorsStudentAttendanceWithoutAStudentClosesTheScreen() {
        signIn(201)
        // The batch extras are given but no student is passed, and the screen finishes during
        // setup.
        val intent = Intent(app, StudentAttendanceActivity::class.java).putExtra("PARAM_BATCH_ID", batchId.toInt())
            .putExtra("PARAM_BATCH_CODE", "MAT7").putExtra("PARAM_BATCH_CREATED_DATE", "2024-01-05T10:00:00.000Z")
        assertTrue(Robolectric.buildActivity(StudentAttendanceActivity::class.java, intent).setup().get().isFinishing)
    }
}
