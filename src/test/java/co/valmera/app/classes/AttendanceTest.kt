/*
 * Robolectric tests cover AttendanceActivity for one stored class of the batch from
 * ClassesTestSupport, with two students enrolled in setUp. open() builds the intent the screen
 * reads and waits until the attendance fragment reports it has loaded. tick() toggles one
 * student's present box. submit() opens the overview sheet, reads its date and counts, and saves.
 * Results are checked on screen and in the stub server's attendance row for the class, whose
 * entries map student id strings to 1 or 0. Some steps wait for pendingAction to equal 93 after a
 * save before going on.
 */
package co.valmera.app.classes

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialog
import co.valmera.app.ui.tutor.attendance.AttendanceActivity
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A tutor takes attendance for a class of a batch, changes it and sets the topic; the stub server keeps the sheet. */
@RunWith(RobolectricTestRunner::class)
class AttendanceTest : ClassesTestSupport() {

    /**
     * Id of the class inserted in setUp; entries() matches attendance rows by it.
     */
    private var classId = 0
    /**
     * Student ids in insertion order: index 0 is Kiran Das, index 1 is Lata Iyer.
     */
    private val students = ArrayList<Int>()

    @Before
    fun setUp() {
        startWithBatch()
        // The phone number grows with the list size, so the students get 9876543210 and
        // 9876543211.
        for (name in listOf("Kiran Das", "Lata Iyer")) students.add(student(name, "98765" + (43210 + students.size), batchId.toLong()).toInt())
        // The class is weekly, on day 4, from 09:00 to 10:00.
        classId = server.store.insert("classes", JsonObject().apply {
            addProperty("batchId", batchId)
            addProperty("day", 4)
            addProperty("start", "09:00:00")
            addProperty("end", "10:00:00")
            addProperty("subjectName", "Algebra")
            addProperty("facultyName", "Asha Rao")
            addProperty("isOneTimeClass", 0)
        }).also { it.add("classId", it.get("id")) }.get("id").asInt
    }

    /**
     * ownerId defaults to 201; the last test opens with 999 to reach the access refusal.
     */
    private fun open(ownerId: Int = 201): AttendanceActivity {
        val batch = BatchBaseModel().apply { batchId = this@AttendanceTest.batchId; name = "Maths 7"; this.ownerId = ownerId }
        val timing = Timing(classId, "09:00:00", "10:00:00").apply { classId = this@AttendanceTest.classId }
        // The date is fixed at 2030-03-14, and the co-owner settings carry attendancePermission 0.
        val intent = Intent(app, AttendanceActivity::class.java).putExtra("param_batch_details", batch)
            .putExtra("param_coowner_settings", BatchCoownerSettings().apply { attendancePermission = 0 })
            .putExtra("PARAM_DATE", "2030-03-14").putExtra("PARAM_EVENT", timing)
        val screen = Robolectric.buildActivity(AttendanceActivity::class.java, intent).setup().get()
        // The rows and the button state are only valid after the fragment reports the attendance
        // has loaded.
        waitFor { screen.attendanceFragment.isAttendanceLoaded() }
        return screen
    }

    private fun AttendanceActivity.tick(position: Int) {
        // The fragment's root view is the list itself.
        val list = attendanceFragment.requireView() as RecyclerView
        list.row(position).findViewById<CheckBox>(R.id.cb_present).performClick()
    }

    /** Opens the overview sheet, returns its date, present and absent texts, and saves. */
    private fun AttendanceActivity.submit(): List<String> {
        // The attendance button opens the sheet, taken here as the latest dialog.
        findViewById<View>(R.id.button_attendance).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        // The texts are read before saving, while the sheet is still showing.
        val texts = listOf(R.id.tv_bottom_sheet_date, R.id.tv_num_present, R.id.tv_num_absent)
            .map { sheet.findViewById<TextView>(it).text.toString() }
        sheet.findViewById<Button>(R.id.btn_bottom_sheet_save).performClick()
        return texts
    }

    /**
     * single() expects exactly one attendance row for the class; it fails if none has been saved
     * yet.
     */
    private fun entries() = server.store.find("attendance") { it.get("classId").asInt == classId }.single().getAsJsonObject("entries")

    @Test
    fun marksThenUpdatesAClassAttendance() {
        val screen = open()
        val button = screen.findViewById<Button>(R.id.button_attendance)
        // Before any save, the button offers to mark attendance.
        assertEquals("Mark attendance", button.text.toString())
        assertEquals("Maths 7", screen.binding.tvBatchName.text.toString())

        // Students start present, as the unchanged save in the last test shows, so ticking index 1
        // leaves one present and one absent.
        screen.tick(1)
        // The sheet shows the date given by PARAM_DATE, followed by 1 present and 1 absent.
        assertEquals(listOf("Thursday, 14 Mar 2030", "1", "1"), screen.submit())
        waitFor { screen.binding.tvPresentCount.text.toString() == "1" }

        // Once saved, the button switches to updating, and the server holds 1 for the first
        // student and 0 for the second.
        assertEquals("Update attendance", button.text.toString())
        assertEquals(1, entries().get(students[0].toString()).asInt)
        assertEquals(0, entries().get(students[1].toString()).asInt)
        assertEquals("1", screen.binding.tvPresentCount.text.toString())

        // Ticking the same student again marks them present; the update must reach the server
        // before the screen shows 2.
        screen.tick(1)
        screen.submit()
        waitFor { entries().get(students[1].toString()).asInt == 1 }
        waitFor { screen.binding.tvPresentCount.text.toString() == "2" }
        assertEquals("2", screen.binding.tvPresentCount.text.toString())
    }

    @Test
    fun aTopicSetBeforeMarkingTravelsWithTheMarkAndCanBeChangedAfter() {
        val screen = open()
        fun setTopic(topic: String) {
            // With no topic, the add link opens the input dialog; once a topic is set, its row
            // does.
            screen.findViewById<View>(if (screen.topic == null) R.id.tv_add_topic else R.id.ll_topic).performClick()
            waitFor { screen.supportFragmentManager.findFragmentByTag(CommonInputDialog.TAG) != null }
            val dialog = (screen.supportFragmentManager.findFragmentByTag(CommonInputDialog.TAG) as DialogFragment).dialog!!
            dialog.findViewById<EditText>(R.id.et_input).setText(topic)
            dialog.findViewById<View>(R.id.btn_positive).performClick()
            // Idle lets the dialog's confirm take effect before the caller asserts.
            idle()
        }
        // An empty topic is refused with a toast, and no topic is set.
        setTopic("")
        assertEquals("Topic cannot be empty", ShadowToast.getTextOfLatestToast())
        setTopic("Linear equations")
        assertEquals("Linear equations", screen.binding.tvTopic.text.toString())
        // The topic set before marking is sent with the first save.
        screen.submit()
        waitFor { server.store.find("attendance", null).isNotEmpty() }
        // The test waits here before changing the topic.
        waitFor { screen.pendingAction == 93 }
        assertEquals("Linear equations", server.store.find("attendance", null).single().get("topic").asString)

        // Changing the topic after marking updates the stored row without another submit.
        setTopic("Quadratics")
        waitFor { server.store.find("attendance", null).single().get("topic").asString == "Quadratics" }
        assertEquals("Quadratics", server.store.find("attendance", null).single().get("topic").asString)
    }

    @Test
    fun anUnchangedUpdateAndAFacultyWithoutRightsSendNothing() {
        val screen = open()
        // Saving with no change marks every student present.
        screen.submit()
        waitFor { screen.pendingAction == 93 }
        // A second save with nothing changed is refused before any request.
        screen.submit()
        assertEquals("Update at least one attendance", ShadowToast.getTextOfLatestToast())

        // A second screen opened with another owner id is refused before its sheet opens.
        val other = open(ownerId = 999)
        other.findViewById<View>(R.id.button_attendance).performClick()
        assertEquals(other.getString(R.string.faculty_access_error), ShadowToast.getTextOfLatestToast())
        // Neither refusal changed the stored sheet; every entry is still 1.
        assertTrue(server.store.find("attendance", null).single().getAsJsonObject("entries").entrySet().all { it.value.asInt == 1 })
    }
}
