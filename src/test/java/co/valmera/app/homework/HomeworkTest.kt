/*
 * Tests homework in a tutor's batch, built on BatchesTestSupport. setUp creates the batch and two
 * students in it, and every test checks what reached server.store through homework().
 * openHomeworkTab opens BatchDetailsActivity for batch code MATHS7 on its homework page, and rows
 * reads the titles its ListView shows. form builds the create or edit screen from the intent the
 * batch screen started. The date and time pickers are DialogFragments in the form's child fragment
 * manager, reached through dialog. The create test goes through the floating button, the edit test
 * through a list row, and the validation test opens the form directly.
 */
package co.valmera.app.homework

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.batches.BatchesTestSupport
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment
import co.valmera.app.ui.common.utils.dialogs.TimePickerDialogFragment
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import co.valmera.app.ui.tutor.batchdetails.homework.HomeworkFragment
import co.valmera.app.ui.tutor.batchdetails.homework.createupdate.HomeworkCreateUpdateActivity
import co.valmera.app.ui.tutor.batchdetails.homework.createupdate.HomeworkCreateUpdateFragment
import co.valmera.app.ui.tutor.batchdetails.homework.selectStudent.SelectHomeworkStudentActivity
import co.valmera.app.utils.DateUtils2
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

/** A tutor sets homework for a batch from its homework tab, with a due date and a file, and edits it. */
@RunWith(RobolectricTestRunner::class)
class HomeworkTest : BatchesTestSupport() {

    private var asha = 0L
    private var ravi = 0L

    @Before
    fun setUp() {
        startWithBatch()
        asha = student("Asha", "9000000011", batchId)
        // Both students are in the batch, so a new homework defaults to both, as the create test
        // checks.
        ravi = student("Ravi", "9000000012", batchId)
    }

    /**
     * Homework rows of this batch only, read straight from the stub server.
     */
    private fun homework() = server.store.find("homework") { it.get("batchId").asLong == batchId }

    /** The batch screen on its homework tab, once its list has come. */
    private fun openHomeworkTab(): BatchDetailsActivity {
        val screen = Robolectric.buildActivity(BatchDetailsActivity::class.java,
            Intent(app, BatchDetailsActivity::class.java).putExtra("PARAM_BATCH_CODE", "MATHS7")).setup().get()
        // page gives the fragment behind the "HOMEWORK" tab, and isDataLoaded marks its list as
        // fetched.
        val page = screen.page<HomeworkFragment>("HOMEWORK")
        waitFor { page.isDataLoaded }
        // The floating button must be visible here, since the create test opens the form through
        // it.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.fab_batch_details).visibility)
        return screen
    }

    private fun rows(screen: BatchDetailsActivity): List<String> {
        val list = screen.supportFragmentManager.fragments.filterIsInstance<HomeworkFragment>().single()
            .requireView().findViewById<ListView>(R.id.lv_items)
        // Each adapter item is a map whose "text" entry is the title; a missing adapter counts as
        // an empty list.
        return (0 until (list.adapter?.count ?: 0)).map { (list.adapter.getItem(it) as Map<*, *>)["text"].toString() }
    }

    /** The form the batch screen started (new or edit), and its fragment. */
    private fun form(screen: BatchDetailsActivity): Pair<HomeworkCreateUpdateActivity, HomeworkCreateUpdateFragment> {
        // nextStartedActivity pops the started intent, so each call of form uses up one start.
        val host = Robolectric.buildActivity(HomeworkCreateUpdateActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        return host to host.supportFragmentManager.findFragmentByTag(HomeworkCreateUpdateFragment.TAG) as HomeworkCreateUpdateFragment
    }

    private fun <T> Fragment.dialog(tag: String): T {
        // idle() first lets a just-shown DialogFragment be added, so the tag lookup finds it. T is
        // whatever dialog type the caller names, cast unchecked.
        idle()
        @Suppress("UNCHECKED_CAST")
        return (childFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as T
    }

    @Test
    fun createsHomeworkWithADueDateAndAFileAndSeesItInTheList() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val screen = openHomeworkTab()
        assertEquals(emptyList<String>(), rows(screen))
        screen.findViewById<View>(R.id.fab_batch_details).performClick()
        val (host, form) = form(screen)
        host.findViewById<EditText>(R.id.et_topic).setText("Fractions worksheet")
        host.findViewById<EditText>(R.id.et_notes).setText("Pages 4 to 6")

        // Three days ahead at 17:30 keeps the due time in the future, while seconds and
        // milliseconds stay those of now.
        val due = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 3); set(Calendar.HOUR_OF_DAY, 17); set(Calendar.MINUTE, 30) }
        host.findViewById<View>(R.id.submission_date_layout).performClick()
        form.dialog<DatePickerDialog>(DatePickerDialogFragment.TAG).apply {
            updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Confirming the date opens the time picker, a second DialogFragment.
        form.dialog<TimePickerDialog>(TimePickerDialogFragment.TAG).apply {
            updateTime(17, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // The form shows the chosen moment in DateUtils2's format.
        assertEquals(DateUtils2.formatDateTime(due.timeInMillis), host.findViewById<TextView>(R.id.tv_submission_date_time).text.toString())

        // A document through the attach sheet and the file picker.
        val pdf = File(app.cacheDir, "worksheet.pdf").apply { writeBytes(ByteArray(2048) { 7 }) }
        host.findViewById<View>(R.id.add_attachment_view).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.option_document).performClick()
        // The picker's answer is faked as SELECTED_DOCS holding the PDF's file URI.
        shadowOf(host).receiveResult(shadowOf(host).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("SELECTED_DOCS", arrayListOf(Uri.fromFile(pdf))))
        // One attachment path is held before submitting.
        assertEquals(1, form.allAttachmentPaths.size)

        host.findViewById<Button>(R.id.btn_submit).performClick()
        waitFor { host.isFinishing }
        val saved = homework().single()
        assertEquals("Fractions worksheet", saved.get("topic").asString)
        assertEquals("Pages 4 to 6", saved.get("notes").asString)
        // Compared to the minute, because due keeps the seconds of now while the pickers set only
        // the date, hour and minute.
        assertEquals(due.timeInMillis / 60000, saved.get("submissionDate").asLong / 60000)
        val file = saved.getAsJsonArray("attachments").single().asJsonObject
        assertEquals("worksheet.pdf", file.get("fileName").asString)
        // The stored URL points into /v1/uploads/ rather than being just the file name.
        assertTrue(file.get("url").asString.contains("/v1/uploads/"))
        // No student was chosen, so both batch students are assigned.
        assertEquals(setOf(asha, ravi), saved.getAsJsonArray("studentIds").map { it.asLong }.toSet())

        // The new row appears in the tab's list without the screen being reopened.
        waitFor { rows(screen).isNotEmpty() }
        assertEquals(listOf("Fractions worksheet"), rows(screen))
    }

    @Test
    fun editsAHomeworkFromTheListForOneStudent() {
        server.store.insert("homework", JsonObject().apply {
            addProperty("batchId", batchId)
            addProperty("topic", "Decimals")
            // Due one day ahead: 86,400,000 ms from now.
            addProperty("submissionDate", System.currentTimeMillis() + 86_400_000L)
            addProperty("allSelected", 1)
            add("studentIds", JsonArray().apply { add(asha); add(ravi) })
        })
        val screen = openHomeworkTab()
        assertEquals(listOf("Decimals"), rows(screen))
        val list = screen.supportFragmentManager.fragments.filterIsInstance<HomeworkFragment>().single()
            .requireView().findViewById<ListView>(R.id.lv_items)
        // Tapping the first row opens the form for editing, with the topic filled in and the
        // button reading save changes.
        list.performItemClick(null, 0, 0)
        val (host, _) = form(screen)
        assertEquals("Decimals", host.findViewById<EditText>(R.id.et_topic).text.toString())
        assertEquals(host.getString(R.string.save_changes), host.findViewById<Button>(R.id.btn_submit).text.toString())
        host.findViewById<EditText>(R.id.et_topic).setText("Decimals revision")

        // Only Ravi: untick Asha in the student picker.
        host.findViewById<View>(R.id.select_students_view).performClick()
        val pickIntent = shadowOf(host).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(SelectHomeworkStudentActivity::class.java, pickIntent).setup().get()
        val students = picker.findViewById<ListView>(R.id.lv_students)
        // Both students start ticked, matching the stored allSelected and the two student ids.
        waitFor { (students.adapter?.count ?: 0) == 2 }
        assertTrue(students.isItemChecked(0) && students.isItemChecked(1))
        // The row to untick is found by name, so the test does not depend on the picker's order.
        students.setItemChecked((0..1).first { students.adapter.getItem(it) == "Asha" }, false)
        picker.findViewById<View>(R.id.btn_done).performClick()
        // The picker's result is relayed by hand, after which the form shows "1 students".
        shadowOf(host).receiveResult(pickIntent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("1 students", host.findViewById<TextView>(R.id.tv_selected_students).text.toString())

        host.findViewById<Button>(R.id.btn_submit).performClick()
        waitFor { host.isFinishing }
        val saved = homework().single()
        assertEquals("Decimals revision", saved.get("topic").asString)
        // Only the remaining student is stored.
        assertEquals(listOf(ravi), saved.getAsJsonArray("studentIds").map { it.asLong })
        waitFor { rows(screen) == listOf("Decimals revision") }
        assertEquals(listOf("Decimals revision"), rows(screen))
    }

    @Test
    fun refusesAnEmptyOrShortTopicAndAPastTimeThenSaves() {
        // The form is opened directly with the batch code, without the batch screen, to test its
        // checks.
        val host = Robolectric.buildActivity(HomeworkCreateUpdateActivity::class.java,
            Intent(app, HomeworkCreateUpdateActivity::class.java).putExtra("PARAM_BATCH_CODE", "MATHS7")).setup().get()
        val form = host.supportFragmentManager.findFragmentByTag(HomeworkCreateUpdateFragment.TAG) as HomeworkCreateUpdateFragment
        val submit = host.findViewById<Button>(R.id.btn_submit)
        // The empty topic, and then "ab", are each refused with their own toast, and nothing is
        // saved.
        submit.performClick()
        assertEquals("Topic name is required", ShadowToast.getTextOfLatestToast())
        host.findViewById<EditText>(R.id.et_topic).setText("ab")
        submit.performClick()
        assertEquals("Topic name should be at least 3 characters", ShadowToast.getTextOfLatestToast())

        // A time already gone today is refused and the time picker opens again; cancelling it keeps the shown due
        // date, and that is what is saved.
        val shown = host.findViewById<TextView>(R.id.tv_submission_date_time).text.toString()
        val now = Calendar.getInstance()
        host.findViewById<View>(R.id.submission_date_layout).performClick()
        form.dialog<DatePickerDialog>(DatePickerDialogFragment.TAG).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val timePicker = form.dialog<TimePickerDialog>(TimePickerDialogFragment.TAG)
        // 00:00 is in the past whenever now is later than midnight. At 14:05, for example, the
        // branch sets 00:00 and expects the refusal. Only at exactly 00:00 is there no earlier
        // time today, and then the picker is just cancelled.
        if (now.get(Calendar.HOUR_OF_DAY) > 0 || now.get(Calendar.MINUTE) > 0) {
            timePicker.updateTime(0, 0)
            timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertEquals("Submission time can't be in the past", ShadowToast.getTextOfLatestToast())
            val again = form.dialog<TimePickerDialog>(TimePickerDialogFragment.TAG)
            // After the refusal a new time picker is shown, not the old one reopened.
            assertFalse(again === timePicker)
            again.cancel()
        } else {
            timePicker.cancel()
        }
        // idle() lets the cancel settle before the shown date is compared.
        idle()
        assertEquals(shown, host.findViewById<TextView>(R.id.tv_submission_date_time).text.toString())
        assertTrue(homework().isEmpty())

        host.findViewById<EditText>(R.id.et_topic).setText("Ratios")
        submit.performClick()
        waitFor { host.isFinishing }
        assertEquals("Ratios", homework().single().get("topic").asString)
        // The save keeps the date shown before the refused time, so formatting the stored time
        // gives the same text.
        assertEquals(shown, DateUtils2.formatDateTime(homework().single().get("submissionDate").asLong))
    }
}
