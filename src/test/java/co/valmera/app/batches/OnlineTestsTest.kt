/*
 * Walks two online-test flows end to end against the stub server, switching the sign-in between
 * tutor 201 and student 202. In the first, the tutor chooses online on the new-test form and adds
 * the batch's missing subject through UpdateBatchActivity. He then picks a chapter and a previewed
 * CMS topic, sets the times and assigns. The student goes through the instructions to the CMS web
 * view and answers by posting to the page's URL; both sides then see the score. In the second, the
 * tutor attaches a PDF to a practice test and the student opens its practice URL.
 */
package co.valmera.app.batches

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.pickDateAndTime
import co.valmera.app.ui.common.utils.singleitemselector.SelectSingleItemFragment
import co.valmera.app.ui.student.cms.instructions.InstructionsActivity
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import co.valmera.app.ui.tutor.batchdetails.tests.BatchDetailsTestsFragment
import co.valmera.app.ui.tutor.createbatch.batchupdate.UpdateBatchActivity
import co.valmera.app.ui.tutor.createtest.CreateTestActivity
import co.valmera.app.ui.tutor.createtest.selectchapter.SelectChapterFragment
import co.valmera.app.ui.tutor.createtest.selecttopic.PreviewTestActivity
import co.valmera.app.ui.tutor.createtest.selecttopic.SelectTopicFragment
import co.valmera.app.ui.tutor.testdetails.TestPerformanceActivity
import co.valmera.app.ui.tutor.testdetails.stats.TestStatsFragment
import com.google.gson.JsonObject
import java.io.File
import org.junit.Assert.assertEquals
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
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Online tests: a tutor assigns a native (CMS) test picked after its preview, or a practice test, and a student of the batch takes it. */
@RunWith(RobolectricTestRunner::class)
class OnlineTestsTest : BatchesTestSupport() {

    @Before
    fun setUp() {
        startWithBatch()
        enrol(batchId)
    }

    /**
     * The single-item selector's rows are in its recycler_view.
     */
    private fun SelectSingleItemFragment.list() = requireView().findViewById<RecyclerView>(R.id.recycler_view)

    /** The new-test form, from the batch's tests tab. */
    private fun newTestForm(): CreateTestActivity {
        // Clicks create only once the button shows and getBatch is non-null.
        val screen = openBatch()
        val tests = screen.page<BatchDetailsTestsFragment>("TESTS")
        val create = tests.requireView().findViewById<View>(R.id.btn_create_test)
        waitFor { create.isShown && screen.getBatch() != null }
        create.performClick()
        val form = Robolectric.buildActivity(CreateTestActivity::class.java, shadowOf(screen).nextStartedActivityForResult.intent).setup().get()
        // idle lets the form's pending work run before the caller uses it.
        idle()
        return form
    }

    @Test
    fun tutorAssignsAPreviewedCmsTestAndAStudentTakesIt() {
        // The organisation's test library (its admin's): a native test in the CMS.
        val cms = server.store.insert("cmsTests", JsonObject().apply {
            addProperty("examId", "EX1"); addProperty("durationMinutes", 30); addProperty("questions", 20); addProperty("answers", "ABCD".repeat(5))
            add("marks", JsonObject().apply { addProperty("positive", "4"); addProperty("negative", "1") })
        }).get("id").asLong
        val form = newTestForm()
        form.findViewById<View>(R.id.rb_online).performClick()
        // The batch has no subjects yet: the tutor gives them on the batch's details form. The form knows him for the
        // batch's owner once the batch's settings have come, and refuses him till then.
        var noSubjects: View? = null
        // Keeps clicking done until a dialog with a primary button is shown, since the form
        // refuses the click until the batch's settings arrive.
        waitFor {
            form.findViewById<View>(R.id.btn_done).performClick()
            noSubjects = ShadowDialog.getShownDialogs().firstNotNullOfOrNull { it.findViewById<View>(R.id.btn_primary) }
            noSubjects != null
        }
        // The dialog's primary button starts the batch details form, whose result is handed back
        // to the test form.
        noSubjects!!.performClick()
        val details = shadowOf(form).nextStartedActivityForResult.intent
        val update = Robolectric.buildActivity(UpdateBatchActivity::class.java, details).setup().get()
        update.binding.etSubjects.setText("Physics")
        update.binding.btnDone.performClick()
        waitFor { update.isFinishing }
        shadowOf(form).receiveResult(details, shadowOf(update).resultCode, shadowOf(update).resultIntent)
        // Reads the new subject's id back from the stored batch, so the chapter and topic inserted
        // next hang under it.
        val subject = server.store.get("batches", batchId).getAsJsonArray("subjects")[0].asJsonObject.get("id").asLong
        val chapter = server.store.insert("chapters", JsonObject().apply { addProperty("subjectId", subject); addProperty("name", "Optics") })
        server.store.insert("topics", JsonObject().apply {
            add("chapterId", chapter.get("id")); addProperty("tutorId", 201); addProperty("name", "Optics mock")
            // The topic points at the CMS exam above through cmsTestId.
            addProperty("onlineTestType", 4); addProperty("previewUrl", "http://127.0.0.1:1/optics.pdf"); addProperty("cmsTestId", cms)
        })
        // Once the subjects have come back, the next step is the subject's chapters.
        waitFor {
            // Each pass dismisses any dialog left open and clicks done again, until the chapter
            // step's fragment is added.
            ShadowDialog.getLatestDialog()?.dismiss()
            form.findViewById<View>(R.id.btn_done)?.performClick()
            idle()
            form.supportFragmentManager.findFragmentByTag(SelectChapterFragment.TAG) != null
        }

        // The subject's chapter, then the chapter's test, previewed and picked from its preview.
        val chapters = (form.supportFragmentManager.findFragmentByTag(SelectChapterFragment.TAG) as SelectChapterFragment).chapterSelector
        waitFor { chapters.list().adapter?.itemCount == 1 }
        // The chapter is chosen by its radio button and submitted, which moves the form to the
        // topics step.
        chapters.list().row(0).findViewById<View>(R.id.rb_item).performClick()
        chapters.requireView().findViewById<View>(R.id.btn_submit).performClick()
        idle()
        val topics = (form.supportFragmentManager.findFragmentByTag(SelectTopicFragment.TAG) as SelectTopicFragment).tutorTopicsFragment
        waitFor { topics.list().adapter?.itemCount == 1 }
        // Tapping preview, not the row itself, starts the preview screen. Its option_1 item picks
        // the test, and its result is handed back.
        topics.list().row(0).findViewById<View>(R.id.tv_preview).performClick()
        val request = shadowOf(form).nextStartedActivityForResult.intent
        val preview = Robolectric.buildActivity(PreviewTestActivity::class.java, request).setup().get()
        assertEquals("Optics mock", preview.supportActionBar!!.title)
        preview.onOptionsItemSelected(RoboMenuItem(R.id.option_1))
        shadowOf(form).receiveResult(request, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)
        idle()

        // Its start and end: none given is refused.
        form.findViewById<View>(R.id.btn_assign).performClick()
        assertEquals(form.getString(R.string.select_start_end_date_time), ShadowToast.getTextOfLatestToast())
        // Start is tomorrow at 10 in local time, with the current minutes kept; end is one hour
        // later.
        val start = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 10) }
        val end = (start.clone() as Calendar).apply { add(Calendar.HOUR_OF_DAY, 1) }
        pickDateAndTime(form, R.id.tv_start_time, 0, start)
        pickDateAndTime(form, R.id.tv_end_time, 0, end)
        // Clicks tv_result_at_end only when sw_test_result is on, so the flow does not rely on the
        // switch's default.
        if (form.findViewById<CompoundButton>(R.id.sw_test_result).isChecked) form.findViewById<View>(R.id.tv_result_at_end).performClick()
        form.findViewById<View>(R.id.btn_assign).performClick()
        waitFor { form.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        val stored = server.store.find("tests") { true }.single()
        assertEquals("Optics mock", stored.get("testName").asString)
        // The stored test names only the enrolled student 202.
        assertEquals(listOf(202L), stored.getAsJsonArray("studentIds").map { it.asLong })

        // The student attempts it from the batch's tests tab: its instructions, then the test where they say.
        signIn(202)
        // studentsBatch opens the batch from the student's home, the way a tap would.
        val own = studentsBatch()
        val list = own.page<BatchDetailsTestsFragment>("TESTS").requireView().findViewById<RecyclerView>(R.id.rv_tests)
        waitFor { list.adapter?.itemCount == 1 }
        assertEquals("Optics mock", list.row(0).findViewById<TextView>(R.id.tv_test_name).text.toString())
        // The row's info is built from the start and end times exactly as stored.
        assertEquals("Online, ${stored.get("startTestTime").asString} to ${stored.get("testTime").asString}",
            list.row(0).findViewById<TextView>(R.id.tv_test_info).text.toString())
        list.row(0).findViewById<View>(R.id.btn_attempt).performClick()
        // The instructions screen starts after an asynchronous step, so the test polls for it.
        waitFor { shadowOf(own).peekNextStartedActivityForResult() != null }
        val opened = shadowOf(own).nextStartedActivityForResult.intent
        assertEquals(InstructionsActivity::class.java.name, opened.component!!.className)
        val instructions = Robolectric.buildActivity(InstructionsActivity::class.java, opened).setup().get()
        // The start button waits for the instructions to load; their text is built from the exam's
        // counts and marks.
        waitFor { instructions.binding.btnStartTest.isEnabled }
        assertEquals("20 questions in 30 minutes. A right answer gives 4 marks, a wrong one takes away 1.",
            instructions.binding.tvInstructions.text.toString())
        instructions.binding.btnStartTest.performClick()
        val test = shadowOf(instructions).nextStartedActivity
        assertEquals(CMSWebviewActivity::class.java.name, test.component!!.className)
        val page = test.getStringExtra("PARAM_CMS_URL")!!
        // The page URL carries this exam and test id plus an attempt query. Starting the test has
        // already stored one attempt.
        assertTrue(page.startsWith("http://127.0.0.1:$PORT/v1/cms/exams/EX1/tests/$cms?attempt="))
        assertEquals(1, server.store.find("attempts") { true }.size)

        // The web view loads the test's page; Robolectric's shows nothing, so the test sends its form as the page would:
        // two right answers, one wrong, the rest left.
        val web = Robolectric.buildActivity(CMSWebviewActivity::class.java, test).setup().get()
        // The web view is the content view's first child; its last loaded URL must be the test
        // page.
        assertEquals(page, shadowOf(web.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView).lastLoadedUrl)
        (URL(page).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Against the key, q1 A and q2 B match, q3 A misses C, and q4 is sent empty.
            outputStream.use { it.write("q1=A&q2=B&q3=A&q4=".toByteArray()) }
        }.responseCode

        // The student's result in the batch's tests tab: 2 x 4 - 1 of 20 x 4, first; the tutor's list of the test's results shows him.
        val resultScreen = studentsOnlyTestResult()
        // The timing line shows start and end in the device locale on a 12-hour clock.
        val shown = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
        assertEquals("${shown.format(start.time)} to ${shown.format(end.time)}", resultScreen.findViewById<TextView>(R.id.tv_test_timing).text.toString())
        val result = resultScreen.findViewById<View>(R.id.layout_first_attempt)
        waitFor { result.findViewById<TextView>(R.id.tv_rank).text.isNotEmpty() }
        // Scored 7.00 of " /80.00", and rank 1 because this student is the only one.
        assertEquals(listOf("7.00", " /80.00", "1"), listOf(R.id.tv_scored_marks, R.id.tv_max_marks, R.id.tv_rank).map {
            result.findViewById<TextView>(it).text.toString() })
        // Back as the tutor: the test's row opens the per-test performance screen.
        signIn(201)
        val batch = openBatch()
        val tests = batch.page<BatchDetailsTestsFragment>("TESTS").requireView().findViewById<RecyclerView>(R.id.rv_tests)
        waitFor { tests.adapter?.itemCount == 1 }
        tests.row(0).performClick()
        val results = Robolectric.buildActivity(TestPerformanceActivity::class.java, shadowOf(batch).nextStartedActivityForResult.intent).setup().get()
        // Waits for the stats fragment's view before its binding is read.
        waitFor { (results.supportFragmentManager.findFragmentByTag(TestStatsFragment.TAG) as TestStatsFragment?)?.view != null }
        val students = (results.supportFragmentManager.findFragmentByTag(TestStatsFragment.TAG) as TestStatsFragment).binding.studentsRecyclerView
        waitFor { students.adapter?.itemCount == 1 }
        // The one row joins the student's name with his marks out of the maximum.
        assertEquals("Ravi Kumar 7.00 / 80.00", students.row(0).findViewById<TextView>(R.id.tv_student_name).text.toString() + " " +
            students.row(0).findViewById<TextView>(R.id.tv_marks).text)
    }

    @Test
    fun tutorAssignsAPracticeTestAndAStudentOpensIt() {
        val form = newTestForm()
        // Practice is chosen and done pressed once, leading to the practice form's fields.
        form.findViewById<View>(R.id.rb_practice).performClick()
        form.findViewById<View>(R.id.btn_done).performClick()
        idle()
        // The question paper is a file on the phone.
        val paper = File(app.filesDir, "paper.pdf").apply { writeBytes(ByteArray(2048) { 1 }) }
        form.findViewById<View>(R.id.btn_add_file).performClick()
        val pick = shadowOf(form).nextStartedActivityForResult.intent
        // The picker's result is handed back with the file's URI as its data.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(paper)))
        // Marks for a right answer and a wrong one, maximum marks, and the question count.
        for ((field, value) in listOf(R.id.et_correct_marks to "4", R.id.et_negative_marks to "1", R.id.et_max_marks to "40", R.id.et_total_questions to "10")) {
            form.findViewById<EditText>(field).setText(value)
        }
        form.findViewById<View>(R.id.btn_submit).performClick()
        // The test polls the store until submitting has saved the test.
        waitFor { server.store.find("tests") { true }.isNotEmpty() }
        val stored = server.store.find("tests") { true }.single()
        assertEquals("practice", stored.get("testType").asString)
        assertEquals("paper.pdf", stored.getAsJsonArray("attachments")[0].asJsonObject.get("fileName").asString)
        val practice = "http://127.0.0.1:$PORT/v1/tests/${stored.get("id").asLong}/practice"
        waitFor { shadowOf(form).peekNextStartedActivityForResult() != null }
        // Once the test is stored, the form starts a web screen on the test's practice URL.
        assertEquals(practice, shadowOf(form).nextStartedActivityForResult.intent.getStringExtra("PARAM_CMS_URL"))

        // The student opens it from the batch's tests tab.
        signIn(202)
        val own = studentsBatch()
        val list = own.page<BatchDetailsTestsFragment>("TESTS").requireView().findViewById<RecyclerView>(R.id.rv_tests)
        waitFor { list.adapter?.itemCount == 1 }
        // For a practice test, the attempt button goes straight to the CMS web view, with no
        // instructions screen.
        list.row(0).findViewById<View>(R.id.btn_attempt).performClick()
        waitFor { shadowOf(own).peekNextStartedActivityForResult() != null }
        val opened = shadowOf(own).nextStartedActivityForResult.intent
        assertEquals(CMSWebviewActivity::class.java.name, opened.component!!.className)
        assertEquals(practice, opened.getStringExtra("PARAM_CMS_URL"))
    }
}
