/*
 * Robolectric tests follow a batch's class timings, reached from the overview page of
 * BatchDetailsActivity. Robolectric records started activities instead of launching them. Each
 * helper therefore reads the intent its screen started for result, builds that activity itself,
 * drives it and hands its result code and intent back with receiveResult. That chain runs from
 * batch details to timings, to the create or update class form, to the subject and faculty picker.
 * The timings list is compared as item strings such as "Mon 09:00-10:00 Algebra", and server.store
 * is checked for the batch's subjects and a class's end time.
 */
package co.valmera.app.classes

import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.batches.BatchesTestSupport
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialog
import co.valmera.app.ui.tutor.batchTimings.BatchTimingActivity
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity
import co.valmera.app.ui.tutor.createclass.CreateClassActivity
import co.valmera.app.ui.tutor.createclass.UpdateClassActivity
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

/** From a batch's overview, its class timings: a tutor adds a subject and a class, which the batch shows, and edits a class. */
@RunWith(RobolectricTestRunner::class)
class BatchClassesTest : BatchesTestSupport() {

    @Before
    fun setUp() = startWithBatch()

    /**
     * The overview page's text view, which lists the batch's classes at its end.
     */
    private fun BatchDetailsActivity.overview(): TextView = page<Fragment>("OVERVIEW").requireView().findViewById(R.id.tv_page_text)

    /** The batch's timings screen, opened from its overview. */
    private fun BatchDetailsActivity.timings(): BatchTimingActivity {
        // The overview's action button starts the timings screen for result, and the screen is
        // built from that exact intent.
        page<Fragment>("OVERVIEW").requireView().findViewById<View>(R.id.btn_page_action).performClick()
        return Robolectric.buildActivity(BatchTimingActivity::class.java, shadowOf(this).nextStartedActivityForResult.intent).setup().get()
    }

    /**
     * Each adapter item's toString, or an empty list when there is no adapter.
     */
    private fun ListView.rows() = (0 until (adapter?.count ?: 0)).map { adapter.getItem(it).toString() }

    /** On the picker a row opened, picks [name], or first adds it as a new subject. */
    private fun View.pick(screen: Activity, name: String, add: Boolean = false) {
        // Clicking the row starts the picker for result on screen.
        performClick()
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        val select = Robolectric.buildActivity(SelectActivity::class.java, request).setup().get()
        if (add) {
            // Option 1 of the menu opens the input dialog for a new subject.
            shadowOf(select).clickMenuItem(R.id.option_1)
            idle()
            val dialog = select.supportFragmentManager.findFragmentByTag(CommonInputDialog.TAG)!!.requireView()
            // Confirming first with no name checks the refusal toast, then the name is typed and
            // confirmed.
            dialog.findViewById<View>(R.id.btn_positive).performClick()
            assertEquals(select.getString(R.string.enter_subject_name), ShadowToast.getTextOfLatestToast())
            dialog.findViewById<EditText>(R.id.et_input).setText(name)
            dialog.findViewById<View>(R.id.btn_positive).performClick()
        } else {
            val list = select.findViewById<RecyclerView>(R.id.recycler_view)
            // first() throws if no row's text equals name.
            list.rows().map { it.findViewById<TextView>(R.id.rb_item) }
                .first { it.text == name }.performClick()
        }
        // The picker finishes once it has a choice; its result is then delivered to the form that
        // asked.
        waitFor { select.isFinishing }
        shadowOf(screen).receiveResult(request, shadowOf(select).resultCode, shadowOf(select).resultIntent)
    }

    /** Adds a Monday class (09:00-10:00) of a new subject on the timings screen. */
    private fun BatchTimingActivity.addClass(subject: String) {
        // The timings screen's action button starts the create form for result.
        findViewById<View>(R.id.btn_page_action).performClick()
        val request = shadowOf(this).nextStartedActivityForResult.intent
        val form = Robolectric.buildActivity(CreateClassActivity::class.java, request).setup().get()
        // The faculty list must have loaded before "Asha Rao" can be picked.
        waitFor { form.presenter.getFacultyList().isNotEmpty() }
        // Only Monday is chosen and no times are set; the rows asserted later read 09:00-10:00.
        form.findViewById<View>(R.id.tv_monday).performClick()
        form.findViewById<View>(R.id.ll_select_subject).pick(form, subject, add = true)
        form.findViewById<View>(R.id.ll_select_faculty).pick(form, "Asha Rao")
        form.findViewById<View>(R.id.btn_done).performClick()
        waitFor { form.isFinishing }
        // The form's result goes back to the timings screen so it reloads its list.
        shadowOf(this).receiveResult(request, shadowOf(form).resultCode, shadowOf(form).resultIntent)
    }

    /** Leaves the timings screen; the batch reads its result. */
    private fun BatchDetailsActivity.close(timings: BatchTimingActivity) {
        // The result is delivered with the timings screen's own intent, which matches the request
        // made in timings().
        timings.finish()
        shadowOf(this).receiveResult(timings.intent, shadowOf(timings).resultCode, shadowOf(timings).resultIntent)
    }

    @Test
    fun tutorAddsASubjectAndAClassAndTheBatchShowsIt() {
        val screen = openBatch()
        val timings = screen.timings()
        val list = timings.findViewById<ListView>(R.id.lv_items)
        // Each class is awaited before the next one is added, so the list ends in insertion order.
        for ((n, subject) in listOf("Algebra", "Geometry").withIndex()) {
            timings.addClass(subject)
            waitFor { list.rows().size == n + 1 }
        }
        assertEquals(listOf("Mon 09:00-10:00 Algebra", "Mon 09:00-10:00 Geometry"), list.rows())
        // The subjects added through the picker are stored on the batch row in the same order.
        assertEquals(listOf("Algebra", "Geometry"), server.store.get("batches", batchId).getAsJsonArray("subjects").map { it.asJsonObject.get("name").asString })

        screen.close(timings)
        val overview = screen.overview()
        // The overview refreshes after close(); the wait covers that, then each class must sit on
        // its own line at the end.
        waitFor { overview.text.contains("Geometry") }
        assertTrue(overview.text.toString().endsWith("\nMon 09:00-10:00 Algebra\nMon 09:00-10:00 Geometry"))
    }

    @Test
    fun tutorEditsAClassFromTheBatchTimings() {
        val screen = openBatch()
        val timings = screen.timings()
        val list = timings.findViewById<ListView>(R.id.lv_items)
        timings.addClass("Algebra")
        waitFor { list.rows().size == 1 }
        // Opens the first row's update form, sets the end time to hour:30 through the dialog,
        // saves, and returns the request and the form.
        fun edit(hour: Int): Pair<Intent, UpdateClassActivity> {
            list.performItemClick(null, 0, 0)
            val request = shadowOf(timings).nextStartedActivityForResult.intent
            val form = Robolectric.buildActivity(UpdateClassActivity::class.java, request).setup().get()
            form.findViewById<View>(R.id.ll_end_time).performClick()
            idle()
            (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(hour, 30); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
            form.findViewById<View>(R.id.btn_save).performClick()
            return request to form
        }
        // An end before the start is refused; the class stays as it was.
        val refused = edit(8).second
        // 08:30 falls before the 09:00 start, so the form stays open and the stored end is still
        // 10:00:00.
        assertEquals("End time should be after start time", ShadowToast.getTextOfLatestToast())
        assertFalse(refused.isFinishing)
        assertEquals("10:00:00", server.store.find("classes") { true }.single().get("end").asString)
        // 11:30 is accepted; the form finishes, and its result must be handed back before the list
        // changes.
        val (request, form) = edit(11)
        waitFor { form.isFinishing }
        shadowOf(timings).receiveResult(request, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        waitFor { list.rows() == listOf("Mon 09:00-11:30 Algebra") }
        assertEquals(listOf("Mon 09:00-11:30 Algebra"), list.rows())
        screen.close(timings)
        // Closing the timings screen makes the overview show the new end time too.
        waitFor { screen.overview().text.endsWith("Mon 09:00-11:30 Algebra") }
        assertTrue(screen.overview().text.endsWith("Mon 09:00-11:30 Algebra"))
    }
}
