/*
 * Tests the TESTS page shared by the tutor's BatchDetailsActivity and the student's
 * StudentBatchDetailsActivity, using tests put straight into the stub server's store. Both screens
 * show a BatchDetailsTestsFragment, reached through testsTab. marks writes the result rows that
 * the result screen reads, and result builds StudentTestPerformanceActivity from Gson models, the
 * way a tap on the tab would. The checks cover row order, search, which rows offer an attempt,
 * which screen a row starts, a missing batch code, a marked result's score, rank and leaderboard,
 * and the pending and absent messages.
 */
package co.valmera.app.batches

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.ui.common.leaderboard.LeaderBoardActivity
import co.valmera.app.ui.student.batchdetails.StudentBatchDetailsActivity
import co.valmera.app.ui.student.testdetails.StudentTestPerformanceActivity
import co.valmera.app.ui.student.testdetails.givetest.WebTestActivity
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import co.valmera.app.ui.tutor.batchdetails.tests.BatchDetailsTestsFragment
import co.valmera.app.ui.tutor.testdetails.TestPerformanceActivity
import com.google.gson.Gson
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A batch's tests tab from the tutor's and the student's batch screens, and a student's result. */
@RunWith(RobolectricTestRunner::class)
class BatchTestsTest : BatchesTestSupport() {

    /**
     * Stores one result row for a student in a test. A null mark is written as JSON null, and the
     * result screen treats it as absent.
     */
    private fun marks(testId: Long, studentId: Long, marks: Double?) = server.store.insert("results", JsonObject().apply {
        addProperty("batchTestId", testId)
        addProperty("studentId", studentId)
        add("marks", marks?.let { JsonPrimitive(it) } ?: JsonNull.INSTANCE)
    })

    /** The batch screen on its tests tab, once the list has come. */
    private fun openTestsTab(): Pair<BatchDetailsActivity, RecyclerView> {
        // Only the batch code is passed; the name checked below comes from the stored batch.
        val intent = Intent(app, BatchDetailsActivity::class.java).putExtra("PARAM_BATCH_CODE", "MATHS7")
        val screen = Robolectric.buildActivity(BatchDetailsActivity::class.java, intent).setup().get()
        val list = testsTab(screen)
        assertEquals("Maths 7", screen.findViewById<TextView>(R.id.tv_batch_name).text.toString())
        return screen to list
    }

    /** Moves a batch screen (tutor's or student's) to its tests tab and waits for the list. */
    private fun testsTab(screen: FragmentActivity): RecyclerView {
        val list = screen.page<BatchDetailsTestsFragment>("TESTS").requireView().findViewById<RecyclerView>(R.id.rv_tests)
        // Waits for at least one row, so it only suits batches that already have tests.
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        return list
    }

    @Test
    fun tutorOpensTheBatchSearchesItsTestsAndOpensOnesResults() {
        startWithBatch()
        // Algebra is inserted first and Geometry last; the list shows Geometry on row 0.
        val algebra = batchTest(batchId, "Algebra", "offline")
        batchTest(batchId, "Geometry", "online")
        val (screen, list) = openTestsTab()
        assertEquals(2, list.adapter!!.itemCount)
        // Newest first; only students are offered to attempt the online one.
        assertEquals("Geometry", list.row(0).findViewById<TextView>(R.id.tv_test_name).text.toString())
        // The tutor's row has no attempt button, even for the online test.
        assertEquals(View.GONE, list.row(0).findViewById<View>(R.id.btn_attempt).visibility)

        val search = screen.findViewById<SearchView>(R.id.search_view)
        // The lower-case query still matches Algebra. Submit is false, so the list filters on the
        // typed text alone.
        search.setQuery("alg", false)
        waitFor { list.adapter!!.itemCount == 1 }
        list.row(0).performClick()
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(TestPerformanceActivity::class.java.name, started.component!!.className)
        // The row passes its test as the parcelable param_test, whose batchTestId is the stored
        // Long id narrowed to Int.
        assertEquals(algebra.toInt(), started.getParcelableExtra<TestBaseModel>("param_test")!!.batchTestId)
    }

    @Test
    fun studentOpensTheirBatchAndTheTestsTabStartsAnAttemptAndOpensAResult() {
        // Student 202 signs in instead of the tutor.
        startWithBatch(202)
        enrol(batchId)
        val marked = batchTest(batchId, "Algebra", "offline")
        marks(marked, 202, 60.0)
        // The quiz is inserted last, so it becomes row 0. Its url is only compared here; nothing
        // loads it.
        batchTest(batchId, "Quiz", "online", "onlineTestType" to 1, "url" to "http://127.0.0.1:1/quiz")
        val intent = Intent(app, StudentBatchDetailsActivity::class.java).putExtra("PARAM_BATCH_CODE", "MATHS7")
        val screen = Robolectric.buildActivity(StudentBatchDetailsActivity::class.java, intent).setup().get()
        val list = testsTab(screen)
        assertEquals(2, list.adapter!!.itemCount)

        list.row(0).findViewById<View>(R.id.btn_attempt).performClick()
        // The attempt screen starts after an asynchronous step, so the test polls for it. By then
        // exactly one attempt is stored.
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        val web = shadowOf(screen).nextStartedActivity
        assertEquals(WebTestActivity::class.java.name, web.component!!.className)
        assertEquals("http://127.0.0.1:1/quiz", web.getStringExtra("PARAM_URL"))
        assertEquals(1, server.store.find("attempts") { true }.size)

        // Row 1 is the marked offline test. Tapping it opens the student's result screen, not the
        // tutor's.
        list.row(1).performClick()
        val result = shadowOf(screen).nextStartedActivity
        assertEquals(StudentTestPerformanceActivity::class.java.name, result.component!!.className)
        assertEquals(marked.toInt(), result.getParcelableExtra<TestBaseModel>("param_test")!!.batchTestId)
    }

    @Test
    fun batchScreenWithoutACodeCloses() {
        startWithBatch()
        val screen = Robolectric.buildActivity(BatchDetailsActivity::class.java, Intent(app, BatchDetailsActivity::class.java)).setup().get()
        // Without PARAM_BATCH_CODE the screen finishes during setup.
        assertTrue(screen.isFinishing)
    }

    /** The results screen as the tests tab opens it for the student. */
    private fun result(testId: Long, type: Int = 2): StudentTestPerformanceActivity {
        // Gson fills the parcelable batch and test from literal JSON; type goes into testType
        // unchanged, and the ongoing flag is passed as false.
        val batch = Gson().fromJson("""{"batchId": $batchId, "batchCode": "MATHS7", "name": "Maths 7", "ownerId": 201}""",
            BatchBaseModel::class.java)
        val test = Gson().fromJson("""{"batchTestId": $testId, "testName": "Algebra", "testType": $type, "tutorName": "Ravi",
            "startTime": "2030-03-01T09:00:00.000Z"}""", TestBaseModel::class.java)
        val intent = Intent(app, StudentTestPerformanceActivity::class.java).putExtra("param_test", test)
            .putExtra("param_batch_details", batch).putExtra(StudentTestPerformanceActivity.getOngoingParamKey(), false)
        return Robolectric.buildActivity(StudentTestPerformanceActivity::class.java, intent).setup().get()
    }

    /**
     * Finds a TextView inside the given layout and reads its text.
     */
    private fun StudentTestPerformanceActivity.text(layout: Int, id: Int) =
        findViewById<View>(layout).findViewById<TextView>(id).text.toString()

    @Test
    fun studentSeesTheirScoreRankAndTheBatchLeaderboard() {
        startWithBatch(202)
        val anu = student("Anu Das", "9000000077", batchId)
        // Both students are named on the test, so rank and highest mark are measured against the
        // second student's 90.
        val algebra = batchTest(batchId, "Algebra", "offline", "studentIds" to listOf(202L, anu))
        marks(algebra, 202, 72.5)
        marks(algebra, anu, 90.0)
        val screen = result(algebra)
        waitFor { screen.text(R.id.layout_first_attempt, R.id.tv_scored_marks).isNotEmpty() }
        // Marks show with two decimals and the maximum as " /100.00". A 72.5 out of 100 is graded
        // C and ranks second, behind 90.
        assertEquals("72.50", screen.text(R.id.layout_first_attempt, R.id.tv_scored_marks))
        assertEquals(" /100.00", screen.text(R.id.layout_first_attempt, R.id.tv_max_marks))
        assertEquals("C", screen.text(R.id.layout_first_attempt, R.id.tv_grade))
        assertEquals("2", screen.text(R.id.layout_first_attempt, R.id.tv_rank))
        assertEquals("90.00", screen.text(R.id.layout_first_attempt, R.id.tv_highest_marks))

        // The first-attempt layout's action button opens the leaderboard, with the test id passed
        // as an int extra.
        screen.findViewById<View>(R.id.layout_first_attempt).findViewById<View>(R.id.btn_action).performClick()
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(LeaderBoardActivity::class.java.name, started.component!!.className)
        assertEquals(algebra.toInt(), started.getIntExtra("PARAM_BATCH_TEST_ID", -1))
    }

    @Test
    fun resultIsPendingUntilMarksComeAndAnAbsentStudentIsToldSo() {
        startWithBatch(202)
        val pending = batchTest(batchId, "Algebra", "offline")
        val screen = result(pending)
        // With no result row at all, the pending layout says the marks are not uploaded yet.
        waitFor { screen.findViewById<View>(R.id.layout_result_pending).visibility == View.VISIBLE }
        assertEquals(screen.getString(R.string.marks_not_uploaded_yet), screen.text(R.id.layout_result_pending, R.id.tv_pending_message))

        val missed = batchTest(batchId, "Trigonometry", "offline")
        // A result row with null marks makes the same layout show the absent message instead.
        marks(missed, 202, null)
        val absent = result(missed)
        waitFor { absent.findViewById<View>(R.id.layout_result_pending).visibility == View.VISIBLE }
        assertEquals(absent.getString(R.string.your_ward_was_absent_in_this_test),
            absent.text(R.id.layout_result_pending, R.id.tv_pending_message))
    }
}
