/*
 * Follows a tutor from a batch's attendance page, through saving attendance, to one student's
 * monthly attendance, and checks the totals it shows. Robolectric only records started activities,
 * so each next screen is built from the intent the previous screen started. The attendance saved
 * in the first half is what the monthly view later counts: one present out of one.
 */
package co.valmera.app.classes

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import co.valmera.app.batches.BatchesTestSupport
import co.valmera.app.ui.common.userprofile.UserProfileActivity
import co.valmera.app.ui.common.userprofile.batchprogress.BatchProgressFragment
import co.valmera.app.ui.student.attendance.StudentAttendanceFragment
import co.valmera.app.ui.tutor.attendance.AttendanceActivity
import co.valmera.app.ui.tutor.batchdetails.students.BatchStudentFragment
import co.valmera.app.ui.tutor.studentDetails.studentattendance.StudentAttendanceActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A tutor takes today's attendance of a batch, then opens a student's monthly attendance in it from the student's profile. */
@RunWith(RobolectricTestRunner::class)
class MonthlyAttendanceTest : BatchesTestSupport() {

    @Before
    fun setUp() {
        startWithBatch()
        // Enrols after startWithBatch, because enrolment needs the batchId it sets.
        enrol(batchId)
    }

    @Test
    fun tutorOpensAStudentsMonthlyAttendanceFromTheirProfile() {
        val screen = openBatch()
        // The attendance page's action button starts AttendanceActivity, which is built next from
        // the recorded intent.
        screen.page<Fragment>("ATTENDANCE").requireView().findViewById<View>(R.id.btn_page_action).performClick()
        val sheet = Robolectric.buildActivity(AttendanceActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        waitFor { sheet.attendanceFragment.isAttendanceLoaded() }
        sheet.findViewById<View>(R.id.button_attendance).performClick()
        // Saving from the bottom sheet sends the attendance. The wait passes once any attendance
        // row exists, whatever it holds.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_bottom_sheet_save).performClick()
        waitFor { server.store.find("attendance") { true }.isNotEmpty() }

        // The student's profile from the students tab; its batches tab names this batch.
        val students = screen.page<BatchStudentFragment>("STUDENTS").activeStudentsFragment.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // One student was enrolled, so the active list must reach exactly one row before it is
        // tapped.
        waitFor { students.adapter?.itemCount == 1 }
        students.row(0).performClick()
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java, shadowOf(screen).nextStartedActivityForResult.intent).setup().get()
        val tabs = profile.findViewById<ViewPager>(R.id.viewPagerProfileTabs)
        waitFor { (tabs.adapter?.count ?: 0) == 2 }
        // Picks the tab by its title, "batches", rather than by position, among the profile's two
        // tabs.
        tabs.currentItem = (0 until 2).first { tabs.adapter!!.getPageTitle(it) == "batches" }
        idle()
        val sections = profile.supportFragmentManager.fragments.filterIsInstance<BatchProgressFragment>().single().requireView()
            .findViewById<ViewGroup>(R.id.ll_sections)
        // The first section must name this batch, and tapping it opens the student's attendance
        // for the batch.
        assertEquals("Maths 7", sections.getChildAt(0).findViewById<TextView>(R.id.tv_section_name).text.toString())
        sections.getChildAt(0).performClick()

        val attendance = Robolectric.buildActivity(StudentAttendanceActivity::class.java, startedScreen(StudentAttendanceActivity::class.java)).setup().get()
        idle()
        val month = attendance.supportFragmentManager.findFragmentByTag(StudentAttendanceFragment.TAG) as StudentAttendanceFragment
        waitFor { month.binding.tvTotalAttendance.text.isNotEmpty() }
        // The single attendance saved above gives one present out of one total, and one row in the
        // month's list.
        assertEquals("1", month.binding.tvTotalPresent.text.toString())
        assertEquals("1", month.binding.tvTotalAttendance.text.toString())
        assertEquals(1, month.binding.rvAttendance.adapter!!.itemCount)
    }
}
