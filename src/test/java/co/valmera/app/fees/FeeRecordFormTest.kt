/*
 * Takes the new fee record form through each check its done button makes, in the order it raises
 * them: student, name, joining date, structure, discount. The student list is built as a separate
 * activity, and its result is handed back to the form with receiveResult. The structure skips its
 * picker and arrives as a parcelled extra. The test ends by reading the record passed to the
 * instalments screen.
 */
package co.valmera.app.fees

import android.app.Activity
import android.content.Intent
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.payments.feerecord.FeeRecord
import co.valmera.app.data.model.payments.structure.FeeStructure
import co.valmera.app.ui.tutor.feemanagement.feerecord.FeeRecordActivity
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.PaymentsInstallmentsActivity
import co.valmera.app.ui.tutor.feemanagement.feerecord.studentlist.StudentListActivity
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The new fee record form: students picked from the list screen, its checks in order, the record handed on. */
@RunWith(RobolectricTestRunner::class)
class FeeRecordFormTest : FeesTestSupport() {

    @Before
    fun setUp() = startSignedIn()

    @Test
    fun theFormChecksItsFieldsAndHandsTheRecordToTheInstalments() {
        // The stored structure JSON is parsed into a FeeStructure so it can be sent as the
        // param_selected_item extra.
        val structure = Gson().fromJson(storeStructure("Term fee", listOf(6000, 4000)), FeeStructure::class.java)
        val form = Robolectric.buildActivity(FeeRecordActivity::class.java).setup().get()
        // A value of -1 means the fee settings have not loaded yet.
        waitFor { form.feeSettingsId != -1 }

        form.binding.bDone.performClick()
        assertEquals(app.getString(R.string.student_select), ShadowToast.getTextOfLatestToast())

        // Students come from the list screen, which loads the organisation's students from the server.
        form.binding.llSelectStudent.performClick()
        val pick = shadowOf(form).nextStartedActivityForResult
        val list = Robolectric.buildActivity(StudentListActivity::class.java, pick.intent).setup().get()
        waitFor { list.students.isNotEmpty() }
        list.binding.btnDone.performClick()
        // Pressing done with nothing chosen is refused with the same toast the form gives.
        assertEquals(app.getString(R.string.student_select), ShadowToast.getTextOfLatestToast())
        // The student id is added to the selection directly rather than by tapping a row.
        list.selectedIds.add(202)
        list.binding.btnDone.performClick()
        // Activities built separately under Robolectric get no results on their own, so the list's
        // result is delivered to the form by hand.
        shadowOf(form).receiveResult(pick.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        assertEquals("1 student selected", form.binding.tvSelectStudent.text.toString())

        form.binding.bDone.performClick()
        assertEquals(app.getString(R.string.enter_transaction_name), ShadowToast.getTextOfLatestToast())
        form.binding.etName.setText("Term 1")
        form.binding.bDone.performClick()
        assertEquals(app.getString(R.string.select_joining_date), ShadowToast.getTextOfLatestToast())
        // Sets a joining date directly, without opening the picker.
        form.updateDateLabel()
        form.binding.bDone.performClick()
        assertEquals(app.getString(R.string.select_structure), ShadowToast.getTextOfLatestToast())

        form.binding.llSelectFeeStructure.performClick()
        val select = shadowOf(form).nextStartedActivityForResult
        shadowOf(form).receiveResult(select.intent, Activity.RESULT_OK, Intent().putExtra("param_selected_item", structure))
        // 10000 equals the 6000 + 4000 total and is still refused, so the discount must be below
        // the total.
        form.binding.etDiscount.setText("10000")
        form.binding.bDone.performClick()
        assertEquals(app.getString(R.string.discount_can_not_be_greater_than_structure_amount), ShadowToast.getTextOfLatestToast())

        // A discount of 101 is split 51 then 50 across the instalments: 6000 − 51 = 5949 and 4000
        // − 50 = 3950, which gives 9899 in all.
        form.binding.etDiscount.setText("101")
        form.binding.bDone.performClick()
        val next = shadowOf(form).nextStartedActivity
        assertEquals(PaymentsInstallmentsActivity::class.java.name, next.component!!.className)
        val record = next.getParcelableExtra<FeeRecord>("param_fee_record")!!
        assertEquals(listOf(202), record.localSelectedStudents.map(StudentBaseModel::getStudentId))
        assertEquals(listOf(5949.0, 3950.0), record.instalments.map { it.discountedAmount })
        assertEquals(9899, record.discountedAmount.toInt())
    }
}
