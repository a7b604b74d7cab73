/*
 * Robolectric tests create, edit and list timetable events against the stub server, with tutor 201
 * signed in and a batch made in setUp. CreateEventActivity is driven through its save button,
 * which reports a missing name, then a missing batch, then a missing time, in that order. event()
 * inserts rows straight into server.store for the edit and listing tests. The last test builds a
 * class test through CreateTestActivity. It then reads today's timetable on the home tab and
 * checks two outcomes: the tutor is refused the test, and student 202 opens its page, served by
 * the stub server.
 */
package co.valmera.app.chats

import android.app.Activity
import android.content.Intent
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemActivity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import co.valmera.app.ui.tutor.createtest.CreateTestActivity
import org.robolectric.shadows.ShadowDialog
import co.valmera.app.databinding.ItemTimetableEventBinding
import co.valmera.app.ui.tutor.home.timetable.create.CreateEventActivity
import co.valmera.app.ui.tutor.home.timetable.list.TimeTableFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonArray
import co.valmera.app.utils.DateUtils2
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
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.util.Calendar

/** Creating, listing and editing timetable events against the stub server, and opening a test from the timetable. */
@RunWith(RobolectricTestRunner::class)
class TimetableEventTest : TestSupport() {

    /**
     * Id of the batch created in setUp, written into every inserted event's batchIds.
     */
    private var batchId = 0L

    @Before
    fun setUp() {
        startServer()
        // The sign-in comes before the batch is created.
        signIn(201)
        batchId = batch("PHY11", "Physics 11").get("id").asLong
    }

    /**
     * The day after today at the given hour and 30 minutes with zero seconds; e.g. tomorrowAt(10)
     * is 10:30:00 tomorrow.
     */
    private fun tomorrowAt(hour: Int) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0)
    }

    /**
     * Stores an event as org 101 and creator 201 for the setUp batch. The date is written as
     * "yyyy-MM-dd HH:mm:ss", and the inserted object is returned so its id can be read.
     */
    private fun event(name: String, at: Calendar) = server.store.insert("timetableEvents", JsonObject().apply {
        addProperty("orgId", 101); addProperty("createdBy", 201); addProperty("name", name); addProperty("type", 3)
        add("batchIds", JsonArray().apply { add(batchId) }); addProperty("batchName", "Physics 11")
        addProperty("date", DateUtils2.formatDate(at.timeInMillis, "yyyy-MM-dd HH:mm:ss"))
    })

    @Test
    fun createsAnEventForAPickedBatchAfterItsChecks() {
        val controller = Robolectric.buildActivity(CreateEventActivity::class.java, Intent().putExtra("PARAM_IS_UPDATING", false)).setup()
        val screen = controller.get()
        // With the form empty, the name check answers first.
        screen.binding.saveButton.performClick()
        assertEquals(screen.getString(R.string.name_cannot_be_empty), ShadowToast.getTextOfLatestToast())

        screen.binding.eventNameInput.setText("Revision class")
        // With only a name, the batch check answers next.
        screen.binding.saveButton.performClick()
        assertEquals(screen.getString(R.string.select_batch_exclamation), ShadowToast.getTextOfLatestToast())

        screen.binding.batchInput.performClick()
        // Tapping the batch field starts the picker; the wait covers the start not being
        // immediate.
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        val picker = shadowOf(screen).nextStartedActivity
        assertEquals(SelectMultiItemActivity::class.java.name, picker.component?.className)
        // The picker receives the selectable batches, here only the setUp batch. The test marks it
        // selected and hands the list back with RESULT_OK, as the picker would.
        val batches = picker.getParcelableArrayListExtra<BatchBaseModel>("param_selectable_list")!!
        batches.single().isSelected = true
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("PARAM_ITEMS", batches))
        assertEquals("Physics 11", screen.binding.batchInput.text.toString())

        screen.binding.saveButton.performClick()
        // With a name and a batch, the missing time is reported last.
        assertEquals(screen.getString(R.string.select_event_time), ShadowToast.getTextOfLatestToast())

        // The calendar and its display text are set directly, bypassing the date and time dialogs;
        // save reads the calendar.
        screen.eventCalendar = tomorrowAt(10)
        screen.binding.dateTimeInput.text = DateUtils2.formatDateTime(screen.eventCalendar.timeInMillis)
        screen.binding.saveButton.performClick()
        // Saving finishes the screen once the server has answered; the stored row is then compared
        // field by field.
        waitFor { screen.isFinishing }
        val stored = server.store.find("timetableEvents") { true }.single()
        assertEquals("Revision class", stored.get("name").asString)
        // The stored date is the calendar formatted the same way event() formats it.
        assertEquals(DateUtils2.formatDate(screen.eventCalendar.timeInMillis, "yyyy-MM-dd HH:mm:ss"), stored.get("date").asString)
        assertEquals("Physics 11", stored.get("batchName").asString)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun editsAnEventFromTheTimetablesDateAndTime() {
        val event = event("Mock test", tomorrowAt(9))
        // Recomputed for tomorrow at 09:30; only its formatted date and time are passed.
        val at = tomorrowAt(9).timeInMillis
        // Updating mode takes the event id, name, batch name, and date and time in DateUtils2's
        // separate formats from the intent.
        val intent = Intent().putExtra("PARAM_IS_UPDATING", true).putExtra("PARAM_EVENT_ID", event.get("id").asInt)
            .putExtra("PARAM_EVENT_NAME", "Mock test").putExtra("PARAM_BATCH_NAME", "Physics 11")
            .putExtra("PARAM_EVENT_DATE", DateUtils2.formatDate(at, DateUtils2.DATE_FORMAT))
            .putExtra("PARAM_EVENT_TIME", DateUtils2.formatDate(at, DateUtils2.TIME_FORMAT))
        val screen = Robolectric.buildActivity(CreateEventActivity::class.java, intent).setup().get()
        // The screen joins the passed date and time into one field, which must equal
        // formatDateTime of the same moment.
        assertEquals(DateUtils2.formatDateTime(at), screen.binding.dateTimeInput.text.toString())
        screen.binding.eventNameInput.setText("Mock test 2")
        screen.binding.saveButton.performClick()
        waitFor { screen.isFinishing }
        // The same row, fetched by id, is expected to carry the new name.
        val stored = server.store.get("timetableEvents", event.get("id").asLong)
        assertEquals("Mock test 2", stored.get("name").asString)
        // The time passed in survives the update unchanged.
        assertTrue(stored.get("date").asString.endsWith("09:30:00"))
    }

    /** Today's timetable on the home's Timetable tab, once [rows] entries have come. */
    private fun timetable(rows: Int): List<View> {
        // homeTab finds the fragment under the tab titled Timetable; the rows exist only once the
        // adapter holds the expected count.
        val list = homeTab<TimeTableFragment>("Timetable").requireView().findViewById<RecyclerView>(R.id.rv_events)
        waitFor { list.adapter?.itemCount == rows }
        return list.rows()
    }

    @Test
    fun listsTheDaysEventsAndATestOpensWhereItsStudentTakesIt() {
        // Today at 23:00, so it appears in today's list.
        event("Doubt session", Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 0) })
        // Tomorrow's event is left out of today's list, which is why two rows are expected.
        event("Mock test", tomorrowAt(9))
        // The tutor assigns a class test for today, early in the morning.
        enrol(batchId)
        // The batch for the test screen is parsed from JSON with the setUp batch's id and code.
        val batch = Gson().fromJson("""{"batchId": $batchId, "batchCode": "PHY11", "name": "Physics 11", "courseId": 0}""", BatchBaseModel::class.java)
        val create = Robolectric.buildActivity(CreateTestActivity::class.java, Intent(app, CreateTestActivity::class.java)
            .putExtra("param_batch_details", batch)).setup().get()
        idle()
        // Offline mode and a name, then done, moves the form to its scheduling step; each idle
        // lets the screen apply the click.
        create.findViewById<View>(R.id.rb_offline).performClick()
        create.findViewById<EditText>(R.id.et_test_name).setText("Unit test 1")
        create.findViewById<View>(R.id.btn_done).performClick()
        idle()
        create.findViewById<View>(R.id.tv_test_date).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        create.findViewById<View>(R.id.tv_test_time).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(0, 5) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // After assigning, total marks of 50 are entered and submitted; the screen finishes once
        // the test is saved.
        create.findViewById<View>(R.id.btn_assign).performClick()
        idle()
        create.findViewById<EditText>(R.id.et_total_marks).setText("50")
        create.findViewById<View>(R.id.btn_submit).performClick()
        waitFor { create.isFinishing }

        // The rows are bound back to their item layout so the name and time views can be read.
        val rows = timetable(2).map { ItemTimetableEventBinding.bind(it) }
        assertEquals(listOf("Unit test 1", "Doubt session"), rows.map { it.tvEventName.text.toString() })
        // Times show in 12-hour form; 23:00 reads 11:00 PM.
        assertEquals("11:00 PM", rows[1].tvEventTime.text.toString())
        // The tutor does not take tests: the server says so.
        rows[0].root.performClick()
        // The wait matches the server's refusal text exactly.
        waitFor { ShadowToast.getTextOfLatestToast() == "Only students can give the test" }
        // After the refusal, no web view has been started.
        assertFalse(startedYet(CMSWebviewActivity::class.java))

        signIn(202)
        timetable(2)[0].performClick()
        // startedScreen returns the started intent, asserted non-null here.
        val opened = startedScreen(CMSWebviewActivity::class.java)!!
        // The class test's own page, which the server serves.
        val page = opened.getStringExtra("PARAM_CMS_URL")!!
        // The URL is fetched over HTTP from the stub server, and the page must carry the test's
        // name as its heading.
        assertTrue(URL(page).readText().contains("<h3>Unit test 1</h3>"))
        // One attempt record exists once the student has opened the test.
        assertEquals(1, server.store.find("attempts") { true }.size)
    }
}
