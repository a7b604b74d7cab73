/*
 * Builds on BatchesTestSupport to open the MATHS7 batch as tutor or student and select tabs with
 * page, checking that tab content loads only once its tab is selected. tutorsMaterial opens the
 * batch, checks that StudyMaterialFragment's folderResult is still null, selects its tab and waits
 * for SUCCESS. It returns the header's visibility, showing whether the signed-in user may add
 * material. The first test edits the batch in the store between calls to compare owner, plain
 * co-owner and co-owner with permission. The last test goes through the launcher to the home so
 * the organisation's declaration is shown.
 */
package co.valmera.app.studymaterial

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import co.valmera.app.batches.BatchesTestSupport
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.utils.AppConstants
import co.valmera.app.ui.common.freeresources.studymaterial.StudyMaterialFragment
import co.valmera.app.ui.student.attendance.StudentAttendanceFragment
import co.valmera.app.ui.student.batchdetails.StudentBatchDetailsActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** A batch's study material (tutor and student) and the student's attendance load when their tab is selected. */
@RunWith(RobolectricTestRunner::class)
class StudyMaterialTabsTest : BatchesTestSupport() {

    /** The tutor's study material tab, once selected and loaded; the header offers adding to those who manage it. */
    private fun tutorsMaterial(): Int {
        val screen = openBatch()
        // Exactly one study-material fragment exists before its tab is chosen, and a null result
        // means nothing was fetched yet.
        val page = screen.supportFragmentManager.fragments.filterIsInstance<StudyMaterialFragment>().single()
        assertNull(page.viewModel.folderResult.value)
        screen.page<StudyMaterialFragment>("STUDY MATERIAL")
        waitFor { page.viewModel.folderResult.value?.status == ResourceStatus.SUCCESS }
        assertEquals(ResourceStatus.SUCCESS, page.viewModel.folderResult.value?.status)
        return page.headerBinding.root.visibility
    }

    @Test
    fun theTutorsStudyMaterialTabLoadsWhenSelectedAndOnlyItsManagersMayAdd() {
        startWithBatch()
        // After startWithBatch the header is visible.
        assertEquals(View.VISIBLE, tutorsMaterial())

        // A co-owner manages it only once the owner lets him manage its resources.
        val coowner = server.store.insert("users", JsonObject().apply {
            addProperty("orgId", 101); addProperty("role", "TUTOR"); addProperty("name", "Kiran"); addProperty("mobile", "9000000021")
        }).get("id").asLong
        // Storing the new user in coownerIds makes him a co-owner of the batch.
        server.store.update("batches", batchId, JsonObject().apply { add("coownerIds", JsonArray().apply { add(coowner) }) })
        signIn(coowner)
        assertEquals(View.GONE, tutorsMaterial())
        server.store.update("batches", batchId, JsonObject().apply {
            add("coownerSettings", JsonObject().apply { addProperty("resourceManagementPermission", 1) })
        })
        // Each call opens a fresh batch screen, so it reads the batch as the store now holds it.
        assertEquals(View.VISIBLE, tutorsMaterial())
    }

    @Test
    fun theStudentsStudyMaterialAndAttendanceTabsLoadWhenSelected() {
        startWithBatch()
        signIn(student("Asha", "9000000011", batchId), AppConstants.UserRole.STUDENT)
        val screen = studentsBatch()
        // The pager's adapter is filled only after the batch loads.
        waitFor { (screen.findViewById<ViewPager>(R.id.view_pager).adapter?.count ?: 0) > 0 }
        val material = screen.supportFragmentManager.fragments.filterIsInstance<StudyMaterialFragment>().single()
        val attendance = screen.supportFragmentManager.fragments.filterIsInstance<StudentAttendanceFragment>().single()
        val total = attendance.requireView().findViewById<TextView>(R.id.tv_total_attendance)
        // The attendance total stays empty until its tab is selected.
        assertEquals("", total.text.toString())

        screen.page<StudentAttendanceFragment>(app.getString(R.string.view_pager_batch_details_attendance))
        waitFor { total.text.isNotEmpty() }
        // With no attendance recorded, the total reads 0.
        assertEquals("0", total.text.toString())

        screen.page<StudyMaterialFragment>(app.getString(R.string.view_pager_batch_details_study_material))
        waitFor { material.viewModel.folderResult.value?.status == ResourceStatus.SUCCESS }
        // A student never gets the add header.
        assertEquals(View.GONE, material.headerBinding.root.visibility)
    }

    @Test
    fun theStudentsBatchWaitsForTheOrganisationsDeclarationToBeAccepted() {
        startWithBatch()
        signIn(student("Asha", "9000000011", batchId), AppConstants.UserRole.STUDENT)
        // Stored as an org setting before the home opens, so the home can find it.
        orgSetting("permissionAcceptance", mapOf("title" to "Declaration", "message" to "I will not share the material", "buttonText" to "I agree", "isForced" to true))
        // The launcher hands the user's details through the landing to the home, which asks for the declaration.
        val home = homeFromTheLauncher()
        // The flag is set asynchronously once the home has read the setting.
        waitFor { app.dataManager.isPermissionRequired() }
        assertTrue(app.dataManager.isPermissionRequired())
        // Each call builds a fresh StudentBatchDetailsActivity and waits for its pager adapter,
        // returning the pager whether or not the adapter appeared.
        val tabs = { Robolectric.buildActivity(StudentBatchDetailsActivity::class.java, Intent(app, StudentBatchDetailsActivity::class.java)
            .putExtra("PARAM_BATCH_CODE", "MATHS7")).setup().get().findViewById<ViewPager>(R.id.view_pager).also { pager -> waitFor { pager.adapter != null } } }
        assertNull(tabs().adapter)

        // The declaration is the shown dialog that has a cb_accept checkbox.
        val declaration = ShadowDialog.getShownDialogs().first { it.findViewById<View>(R.id.cb_accept) != null }
        declaration.findViewById<CheckBox>(R.id.cb_accept).isChecked = true
        declaration.findViewById<View>(R.id.tv_done).performClick()
        // After acceptance, a newly built batch screen gets its tabs.
        assertEquals(true, tabs().adapter?.let { it.count > 0 })
        // The home has set its tabs up once, on the acceptance.
        val pages = home.findViewById<ViewPager>(R.id.view_pager_home)
        // The five home tabs, in this order.
        assertEquals(listOf("Home", "Batches", "Timetable", "Chats", "Profile"), (0 until pages.adapter!!.count).map { pages.adapter!!.getPageTitle(it) })
    }
}
