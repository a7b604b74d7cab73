/*
 * Drives the tutor's create-class and update-class screens under Robolectric and checks what they
 * send by reading the stub server's "classes" rows for the batch. Each test starts from
 * startWithBatch, which gives tutor 201 a batch MATHS7 with the subjects Algebra and Geometry.
 * openCreate and openUpdate build a screen from intent extras. pick answers the select screen with
 * a made-up result, and pickTime drives the time dialog. Create tests tick days, set times,
 * subject and faculty, then press done and wait for the screen to finish. Update tests seed a row
 * with storedClass, pass it in as a Timing and press save.
 */
package co.valmera.app.classes

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity
import co.valmera.app.ui.tutor.createclass.CreateClassActivity
import co.valmera.app.ui.tutor.createclass.Presenter
import co.valmera.app.ui.tutor.createclass.UpdateClassActivity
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

/** A tutor adds classes to a batch timetable and edits one; the stub server keeps the timetable. */
@RunWith(RobolectricTestRunner::class)
class CreateUpdateClassTest : ClassesTestSupport() {

    /**
     * Runs before every test, so each test gets a fresh batchId, algebra and geometry. openCreate
     * and storedClass both read batchId, so this must run first.
     */
    @Before
    fun setUp() = startWithBatch()

    /**
     * The date is optional. PARAM_DATE_SELECTED is set only when a date is given, and the one-time
     * test relies on it to preset the date the screen shows.
     */
    private fun openCreate(date: String? = null): CreateClassActivity {
        val intent = Intent(app, CreateClassActivity::class.java).putExtra("PARAM_BATCH_ID", batchId)
            .putExtra("PARAM_BATCH_CODE", "MATHS7").putExtra("PARAM_BATCH_NAME", "Maths 7")
            .putExtra("PARAM_BATCH_OWNER_NAME", "Asha Rao").putExtra("PARAM_BATCH_OWNER_UID", 201)
        date?.let { intent.putExtra("PARAM_DATE_SELECTED", it) }
        val screen = Robolectric.buildActivity(CreateClassActivity::class.java, intent).setup().get()
        // Returns only once the presenter holds subjects, so the test's first taps come after the
        // screen's subject load.
        waitFor { screen.presenter.getSubjectList().isNotEmpty() }
        return screen
    }

    /** Waits for the screen's choices (fetched from the server) to hold [name], taps [row] once and picks [name] on the select screen it opens. */
    private fun Activity.pick(row: Int, name: String, presenter: Presenter<*>) {
        // The list to wait on depends on the row: the faculty row reads getFacultyList and any
        // other row reads getSubjectList. Waiting until the list holds the name matters, because
        // the list.first lookup below would throw if the name were missing from the list the
        // screen sends.
        waitFor { (if (row == R.id.ll_select_faculty) presenter.getFacultyList() else presenter.getSubjectList()).any { it.name == name } }
        findViewById<View>(row).performClick()
        // The tap only records the started activity. Taking the recorded request here lets
        // receiveResult answer it and lets the test read the list the screen sent.
        val request = shadowOf(this).nextStartedActivityForResult
        val list = request.intent.getParcelableArrayListExtra<NameId>("param_selectable_list")!!
        assertEquals(SelectActivity::class.java.name, request.intent.component!!.className)
        // The result carries the add-option type and the full list back as the screen sent them.
        // The chosen entry goes under param_selected_item, which is how the screen learns the
        // pick.
        val data = Intent().putExtra("param_add_option_type", request.intent.getSerializableExtra("param_add_option_type"))
            .putParcelableArrayListExtra("param_selectable_list", list)
            .putExtra("param_selected_item", list.first { it.name == name })
        // Delivers RESULT_OK for the recorded request, so the screen's result handling runs as if
        // the select screen had returned.
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, data)
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun addsARecurringClassOnTwoDays() {
        val screen = openCreate()
        screen.click(R.id.tv_monday)
        screen.click(R.id.tv_wednesday)
        // Row 1 is the second ticked day, Wednesday, and only its end changes. Monday keeps the
        // default end 10:00:00 and Wednesday stores 11:15:00, as asserted below.
        screen.binding.rvDays.row(1).findViewById<TextView>(R.id.tv_end_time).performClick()
        pickTime(11, 15)
        screen.pick(R.id.ll_select_subject, "Algebra", screen.presenter)
        screen.pick(R.id.ll_select_faculty, "Asha Rao", screen.presenter)
        screen.click(R.id.btn_done)
        waitFor { screen.isFinishing }

        assertEquals("Class created successfully", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // Sorting by day makes the checks independent of the order in which the server stored the
        // rows. Monday is stored as 1 and Wednesday as 3.
        val rows = classes().sortedBy { it.get("day").asInt }
        assertEquals(listOf(1, 3), rows.map { it.get("day").asInt })
        assertEquals(listOf("10:00:00", "11:15:00"), rows.map { it.get("end").asString })
        // Every row must carry the picked subject and faculty 201, the signed-in tutor picked by
        // name.
        assertTrue(rows.all { it.get("subjectName").asString == "Algebra" && it.get("facultyId").asInt == 201 })
    }

    @Test
    fun addsAOneTimeClassWhereTheOrganisationKeepsACalendar() {
        // The organisation details are written before openCreate, so the screen finds
        // isCalendarTimingsEnabled set to 1 when it starts.
        app.dataManager.setOrganizationDetailsJson("""{"isCalendarTimingsEnabled":1}""")
        val screen = openCreate("2030-03-14")
        // Switching to a one-time class shows the preset date formatted: "2030-03-14" becomes "14
        // Mar 2030".
        screen.click(R.id.rb_one_time_class)
        assertEquals("14 Mar 2030", screen.binding.tvSelectDate.text.toString())
        screen.binding.tvClassName.setText("Revision")
        screen.click(R.id.ll_start_time)
        pickTime(16, 0)
        screen.click(R.id.ll_end_time)
        pickTime(17, 30)
        screen.pick(R.id.ll_select_faculty, "Asha Rao", screen.presenter)
        screen.click(R.id.btn_done)
        waitFor { screen.isFinishing }

        // single() fails on zero rows or on more than one, so a one-time class must produce
        // exactly one row.
        val row = classes().single()
        assertEquals(1, row.get("isOneTimeClass").asInt)
        assertEquals("Revision", row.get("className").asString)
        assertEquals("2030-03-14", row.get("date").asString)
        // Picked times are stored with seconds: 16:00 is sent as "16:00:00".
        assertEquals("16:00:00", row.get("start").asString)
        assertEquals("17:30:00", row.get("end").asString)
    }

    @Test
    fun createChecksDaysTimesSubjectAndFacultyBeforeSending() {
        val screen = openCreate()
        // With no day ticked, the day check fires first and nothing else is checked.
        screen.click(R.id.btn_done)
        assertEquals("Select at least one day for the class", ShadowToast.getTextOfLatestToast())
        screen.click(R.id.tv_friday)
        // An end of 8:00 on Friday's row fails the time check, while the 10:00 set next passes it.
        screen.binding.rvDays.row(0).findViewById<TextView>(R.id.tv_end_time).performClick()
        pickTime(8, 0)
        screen.click(R.id.btn_done)
        assertEquals("Batch time is invalid", ShadowToast.getTextOfLatestToast())
        screen.binding.rvDays.row(0).findViewById<TextView>(R.id.tv_end_time).performClick()
        pickTime(10, 0)
        screen.click(R.id.btn_done)
        // With both subject and faculty missing, one toast names both. Once the subject is picked,
        // the toast names only the faculty.
        assertEquals("Please select subject and faculty", ShadowToast.getTextOfLatestToast())
        screen.pick(R.id.ll_select_subject, "Algebra", screen.presenter)
        screen.click(R.id.btn_done)
        assertEquals("Select faculty", ShadowToast.getTextOfLatestToast())
        // Unticking the only day empties the timetable again.
        screen.click(R.id.tv_friday)
        screen.click(R.id.btn_done)
        assertEquals("Select at least one day for the class", ShadowToast.getTextOfLatestToast())
        // No check passed, so the screen stays open and the server holds no class for the batch.
        assertFalse(screen.isFinishing)
        assertTrue(classes().isEmpty())
    }

    /**
     * Seeds a class straight into the store for the update tests, on day 2 from 9:00 to 10:00 with
     * faculty 201. A one-time class gets subjectId -1, "Revision" as its subjectName and a date. A
     * recurring one gets Algebra and no date.
     */
    private fun storedClass(oneTime: Boolean): JsonObject = server.store.insert("classes", JsonObject().apply {
        addProperty("batchId", batchId)
        addProperty("day", 2)
        addProperty("start", "09:00:00")
        addProperty("end", "10:00:00")
        addProperty("subjectId", if (oneTime) -1 else algebra)
        addProperty("subjectName", if (oneTime) "Revision" else "Algebra")
        addProperty("facultyId", 201)
        addProperty("facultyName", "Asha Rao")
        addProperty("isOneTimeClass", if (oneTime) 1 else 0)
        if (oneTime) addProperty("date", "2030-03-14")
    }).also { it.add("classId", it.get("id")) }

    private fun openUpdate(row: JsonObject): UpdateClassActivity {
        // Builds the Timing the update screen receives. The row id is used both as the first
        // argument and as classId, so saving targets the row that the tests read back by that id.
        // isOneTimeClass is set through its setter, and the date is set only when the row has one.
        val timing = Timing(row.get("id").asInt, row.get("start").asString, row.get("end").asString).apply {
            classId = row.get("id").asInt
            subjectId = row.get("subjectId").asInt
            subjectName = row.get("subjectName").asString
            facultyId = 201
            facultyName = "Asha Rao"
            setIsOneTimeClass(row.get("isOneTimeClass").asInt)
            if (row.has("date")) date = row.get("date").asString
        }
        // Unlike openCreate, only the batch id, the code and the timing are passed.
        val intent = Intent(app, UpdateClassActivity::class.java).putExtra("PARAM_BATCH_ID", batchId)
            .putExtra("PARAM_BATCH_CODE", "MATHS7").putExtra("PARAM_TIMING", timing)
        return Robolectric.buildActivity(UpdateClassActivity::class.java, intent).setup().get()
    }

    @Test
    fun editsTheSubjectAndEndOfARecurringClass() {
        val row = storedClass(false)
        val screen = openUpdate(row)
        // The screen fills the subject from the timing before any pick.
        assertEquals("Algebra", screen.binding.tvSelectSubject.text.toString())
        screen.pick(R.id.ll_select_subject, "Geometry", screen.presenter)
        screen.click(R.id.ll_end_time)
        pickTime(11, 30)
        screen.click(R.id.btn_save)
        waitFor { screen.isFinishing }

        assertEquals("Class updated successfully", ShadowToast.getTextOfLatestToast())
        // Reads the seeded row back by its id to see what the save changed.
        val stored = server.store.get("classes", row.get("id").asLong)
        assertEquals("Geometry", stored.get("subjectName").asString)
        assertEquals("11:30:00", stored.get("end").asString)
    }

    @Test
    fun editingAOneTimeClassSendsTheDateTheServerReads() {
        val row = storedClass(true)
        val screen = openUpdate(row)
        // The one-time timing's "2030-03-14" is shown as "14 Mar 2030".
        assertEquals("14 Mar 2030", screen.binding.tvSelectDate.text.toString())
        screen.binding.tvClassName.setText("Mock test")
        screen.click(R.id.btn_save)
        waitFor { screen.isFinishing }

        val stored = server.store.get("classes", row.get("id").asLong)
        assertEquals("Mock test", stored.get("className").asString)
        // Only the name was edited, yet the saved row must still hold "2030-03-14", so the date is
        // sent along with the name.
        assertEquals("2030-03-14", stored.get("date").asString)
    }

    @Test
    fun editWithoutATimingCloses() {
        // Without PARAM_TIMING the screen finishes during setup with the error toast. It is
        // checked right after setup, with no wait.
        val noTiming = Robolectric.buildActivity(UpdateClassActivity::class.java,
            Intent(app, UpdateClassActivity::class.java).putExtra("PARAM_BATCH_ID", batchId).putExtra("PARAM_BATCH_CODE", "MATHS7"))
            .setup().get()
        assertTrue(noTiming.isFinishing)
        assertEquals("Error while updating batch", ShadowToast.getTextOfLatestToast())
    }
}
