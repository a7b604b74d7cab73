package co.valmera.app.batches

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.ui.student.batchdetails.StudentBatchDetailsActivity
import co.valmera.app.ui.student.testdetails.StudentTestPerformanceActivity
import co.valmera.app.ui.tutor.batchdetails.tests.BatchDetailsTestsFragment
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.AddStudentsActivity
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addmanually.AddContactManuallyActivity
import com.google.gson.JsonObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Tutor 201 signed in against the stub server, with his batch "Maths 7" (code MATHS7) in the store and a paid plan. */
open class BatchesTestSupport : TestSupport() {

    var batchId = 0L

    fun startWithBatch(userId: Long = 201) {
        startServer()
        signIn(userId)
        setPremium(201, 1)
        batchId = batch("MATHS7", "Maths 7").get("id").asLong
    }

    fun user(id: Long): JsonObject = server.store.get("users", id)

    /** The tutor's screen of the batch, once its pages are built. */
    fun openBatch(code: String = "MATHS7"): BatchDetailsActivity {
        val screen = Robolectric.buildActivity(BatchDetailsActivity::class.java,
            Intent(app, BatchDetailsActivity::class.java).putExtra("PARAM_BATCH_CODE", code)).setup().get()
        val pager = screen.findViewById<ViewPager>(R.id.view_pager)
        waitFor { (pager.adapter?.count ?: 0) > 0 }
        return screen
    }

    /** The signed-in student's screen of his batch "Maths 7", as he taps it on his home's Batches tab. */
    fun studentsBatch(): StudentBatchDetailsActivity {
        val tab = homeTab<Fragment>("Batches")
        waitFor { tab.listRows().isNotEmpty() }
        tab.listRows().first { it.text.toString() == "Maths 7" }.performClick()
        val opened = startedScreen(StudentBatchDetailsActivity::class.java)
        shadowOf(app).clearNextStartedActivities()
        return Robolectric.buildActivity(StudentBatchDetailsActivity::class.java, opened).setup().get()
    }

    /** The signed-in student's result of the one test in MATHS7's TESTS tab, opened as the student taps it. */
    fun studentsOnlyTestResult(): StudentTestPerformanceActivity {
        val batch = studentsBatch()
        val list = batch.page<BatchDetailsTestsFragment>("TESTS").requireView().findViewById<RecyclerView>(R.id.rv_tests)
        waitFor { list.adapter?.itemCount == 1 }
        list.row(0).performClick()
        return Robolectric.buildActivity(StudentTestPerformanceActivity::class.java, shadowOf(batch).nextStartedActivityForResult.intent).setup().get()
    }

    /** Types in a student on the add-students screen the batch screen opened last, and hands the result back. */
    fun BatchDetailsActivity.addStudentByHand(name: String, mobile: String) {
        app.dataManager.setOrganizationDetailsJson("""{"countryISO":"IN","mobileRegex":"^[6-9][0-9]{9}$","saveUserInfoType":0}""")
        val request = shadowOf(this).nextStartedActivityForResult.intent
        val add = Robolectric.buildActivity(AddStudentsActivity::class.java, request).setup().get()
        add.findViewById<View>(R.id.btn_page_action).performClick()
        val typed = shadowOf(add).nextStartedActivityForResult.intent
        val form = Robolectric.buildActivity(AddContactManuallyActivity::class.java, typed).setup().get()
        form.findViewById<EditText>(R.id.et_name).setText(name)
        form.findViewById<EditText>(R.id.et_mobile).setText(mobile)
        shadowOf(form).clickMenuItem(R.id.option_1)
        waitFor { form.isFinishing }
        shadowOf(add).receiveResult(typed, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        shadowOf(this).receiveResult(request, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        idle()
    }
}
