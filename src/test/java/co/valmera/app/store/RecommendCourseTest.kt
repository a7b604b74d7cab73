/*
 * Tests the course recommendation form and its student picker together. setUp stores a course for
 * tutor 201 and one student, and open builds the form with "Try this" as its title. openPicker
 * taps the recipients field, checks request code 169, saves the request intent in pickerIntent and
 * builds the picker. pick taps done and hands the picker's result back to the form under that
 * saved intent, so pick only works after openPicker. The tests cover a successful send, the order
 * in which the form's checks fire, and the picker's search and its empty-choice check.
 */
package co.valmera.app.store

import android.app.Activity
import android.content.Intent
import android.view.Menu
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.valmera.app.ui.common.videostore.recommendCourse.RecommendCourseActivity
import co.valmera.app.ui.common.videostore.recommendCourse.selectReceipt.RecommendReceiptActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A tutor recommends a store course to students picked from a searchable list. */
@RunWith(RobolectricTestRunner::class)
class RecommendCourseTest : StoreTestSupport() {

    /**
     * The id is stored as a Long but is passed to the screens as an Int.
     */
    private var courseId = 0L
    /**
     * The intent is set by openPicker and read by pick, so receiveResult can match the form's
     * original request.
     */
    private lateinit var pickerIntent: Intent

    @Before
    fun setUp() {
        startServer()
        signIn(201)
        courseId = course("Physics Crash Course", 999f)
        // The picker later lists two students, this one and "Ravi Kumar", who is not added here.
        student("Anita Shah", "9000000004")
    }

    /**
     * The third argument fills the title field, which is why the form opens with "Try this"; the
     * last argument is null.
     */
    private fun open() = Robolectric.buildActivity(RecommendCourseActivity::class.java,
        RecommendCourseActivity.createIntent(app, courseId.toInt(), "Physics", "Try this", null)).setup().get()

    /** Opens the picker from the form, as the user does, and waits for its first page. */
    private fun RecommendCourseActivity.openPicker(): RecommendReceiptActivity {
        findViewById<TextView>(R.id.select_recipients).performClick()
        val intent = shadowOf(this).nextStartedActivityForResult
        assertEquals(169, intent.requestCode)
        pickerIntent = intent.intent
        val picker = Robolectric.buildActivity(RecommendReceiptActivity::class.java, intent.intent).setup().get()
        // The picker loads its students from the server, so its rows are not read until the
        // adapter has any.
        waitFor { (picker.list().adapter?.itemCount ?: 0) > 0 }
        return picker
    }

    private fun RecommendReceiptActivity.list() = findViewById<RecyclerView>(R.id.users_recycler_view)

    /**
     * Each picker row is itself a CheckBox whose text is the student's name.
     */
    private fun RecommendReceiptActivity.names() = list().rows().map { (it as CheckBox).text.toString() }

    private fun RecommendCourseActivity.pick(picker: RecommendReceiptActivity) {
        picker.findViewById<TextView>(R.id.done_button).performClick()
        // Done finishes the picker only when at least one student is checked.
        assertTrue(picker.isFinishing)
        shadowOf(this).receiveResult(pickerIntent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    @Test
    fun tutorRecommendsACourseToTwoStudents() {
        val form = open()
        assertEquals("Try this", form.findViewById<EditText>(R.id.et_title).text.toString())
        val picker = form.openPicker()
        assertEquals(listOf("Anita Shah", "Ravi Kumar"), picker.names())
        assertEquals("2 students", picker.findViewById<TextView>(R.id.student_count_text).text.toString())
        // Checking both rows selects every listed student.
        picker.list().rows().forEach { (it as CheckBox).isChecked = true }
        form.pick(picker)
        // Each picked student appears as a row in the form's recipient list.
        assertEquals(2, form.findViewById<RecyclerView>(R.id.rv_recipients).adapter?.itemCount)

        form.findViewById<EditText>(R.id.et_message).setText("A short course before the exam")
        form.findViewById<TextView>(R.id.btn_recommend).performClick()
        waitFor { form.isFinishing }
        val stored = server.store.find("recommendations", null).single()
        assertEquals("Try this", stored.get("title").asString)
        // The stored user ids must be exactly 202 and 204 (203 + 1), and the order is ignored.
        assertEquals(setOf(202L, 203L + 1), stored.getAsJsonArray("userIds").map { it.asLong }.toSet())
        assertEquals("Course recommended", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theFormChecksRecipientsThenTitleThenMessage() {
        val form = open()
        // Nothing is picked yet, so the recipient check fires first, before the title or the
        // message is checked.
        form.findViewById<TextView>(R.id.btn_recommend).performClick()
        assertEquals("Please select at least one recipient", ShadowToast.getTextOfLatestToast())

        val picker = form.openPicker()
        (picker.list().rows()[1] as CheckBox).isChecked = true
        form.pick(picker)
        // The prefilled title is cleared so that, with a recipient and a message now present, the
        // title check is the one that fires.
        form.findViewById<EditText>(R.id.et_title).setText("")
        form.findViewById<EditText>(R.id.et_message).setText("Hello")
        form.findViewById<TextView>(R.id.btn_recommend).performClick()
        assertEquals("Please enter a title", ShadowToast.getTextOfLatestToast())

        form.findViewById<EditText>(R.id.et_title).setText("Exam prep")
        form.findViewById<EditText>(R.id.et_message).setText("")
        form.findViewById<TextView>(R.id.btn_recommend).performClick()
        assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast())
        // Any pending work is let run, so the empty store shows that no request was sent after the
        // three failed checks.
        idle()
        assertTrue(server.store.find("recommendations", null).isEmpty())
        assertTrue(!form.isFinishing)
    }

    @Test
    fun thePickerSearchesAndNeedsAChoice() {
        val picker = open().openPicker()
        // The lowercase query still matches "Anita Shah".
        picker.findViewById<EditText>(R.id.search_input).setText("anita")
        waitFor { picker.list().adapter?.itemCount == 1 }
        assertEquals(listOf("Anita Shah"), picker.names())
        picker.findViewById<TextView>(R.id.done_button).performClick()
        assertEquals("Please select at least one recipient", ShadowToast.getTextOfLatestToast())
        assertTrue(!picker.isFinishing)
        // A refused done leaves the picker's result at RESULT_CANCELED, so the form receives no
        // recipients.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).resultCode)
    }

    /** The form is reached from the menu of the course's batch that the tutor has open. */
    @Test
    fun aTutorStartsTheRecommendationFromTheCoursesBatch() {
        val batchScreen = Robolectric.buildActivity(OnlineBatchDetailActivity::class.java, Intent(app, OnlineBatchDetailActivity::class.java)
            .putExtra("PARAM_BATCH_CODE", "PHY-1").putExtra("PARAM_BATCH_NAME", "Evening batch")
            .putExtra("PARAM_COURSE_ID", courseId.toInt())).setup().get()
        // Menu.FIRST + 1 is the id of the detail screen's second menu entry, the recommendation.
        shadowOf(batchScreen).clickMenuItem(Menu.FIRST + 1)
        val next = shadowOf(batchScreen).nextStartedActivity
        assertEquals(RecommendCourseActivity::class.java.name, next.component?.className)
        assertEquals(courseId.toInt(), next.getIntExtra("EXTRA_COURSE_ID", -1))
        val form = Robolectric.buildActivity(RecommendCourseActivity::class.java, next).setup().get()
        // Opened from the batch, the form gets no title, unlike open(), which passes "Try this".
        assertEquals("", form.findViewById<EditText>(R.id.et_title).text.toString())
    }
}
