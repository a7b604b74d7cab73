/*
 * Runs the fee record flow as a tutor would. It goes from the fees screen's add menu through the
 * form, the student list, the structure picker and the instalments screen. Each child activity is
 * built from the intent its parent started, and its result is handed back by hand. setUp seeds two
 * structures and the rupee symbol that shown amounts are checked against. The second test records
 * a payment from the upcoming list, then checks the paid tab's totals and the record's remaining
 * due.
 */
package co.valmera.app.fees

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity
import co.valmera.app.ui.tutor.feemanagement.PaymentsActivity
import co.valmera.app.ui.tutor.feemanagement.feerecord.FeeRecordActivity
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.PaymentsInstallmentsActivity
import co.valmera.app.ui.tutor.feemanagement.feerecord.studentlist.StudentListActivity
import co.valmera.app.ui.tutor.feemanagement.paid.PaidFragment
import co.valmera.app.ui.tutor.feemanagement.recordpayment.RecordPaymentActivity
import co.valmera.app.utils.DeeplinkNavigator
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FeeRecordJobsTest : FeesTestSupport() {

    @Before
    fun setUp() {
        startSignedIn()
        // The currency symbol here is the one used in the "₹6,000" checks below.
        app.dataManager.setCurrencySymbol("₹")
        // Term fee at 12000 and Lab fee at 3000. Records made from them get 2 and 1 instalments,
        // as the first test checks.
        createStructure("Term fee", 12000, 2)
        createStructure("Lab fee", 3000, 1)
    }

    private fun records() = server.store.find("feeRecords", null)

    /** The fees screen's add button, the form filled for the seeded student, [structure] picked, the record saved. */
    private fun createRecord(fees: PaymentsActivity, name: String, structure: String) {
        shadowOf(fees).clickMenuItem(R.id.item_add)
        val open = shadowOf(fees).nextStartedActivityForResult
        val form = Robolectric.buildActivity(FeeRecordActivity::class.java, open.intent).setup().get()
        waitFor { form.feeSettingsId != -1 }
        form.binding.llSelectStudent.performClick()
        val pickStudents = shadowOf(form).nextStartedActivityForResult
        val students = Robolectric.buildActivity(StudentListActivity::class.java, pickStudents.intent).setup().get()
        waitFor { students.students.isNotEmpty() }
        // Tapping the seeded student's row selects it before done is pressed.
        students.binding.rvStudents.rows().first { (it as TextView).text == "Ravi Kumar" }.performClick()
        students.binding.btnDone.performClick()
        shadowOf(form).receiveResult(pickStudents.intent, shadowOf(students).resultCode, shadowOf(students).resultIntent)
        form.binding.etName.setText(name)
        form.binding.tvSelectDate.performClick()
        waitFor { ShadowDialog.getLatestDialog() is DatePickerDialog }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        form.binding.bDone.performClick()
        // This refusal is the structure check, which shows that student, name and date were all
        // accepted.
        assertEquals(app.getString(R.string.select_structure), ShadowToast.getTextOfLatestToast())

        form.binding.llSelectFeeStructure.performClick()
        val pick = shadowOf(form).nextStartedActivityForResult
        val select = Robolectric.buildActivity(SelectActivity::class.java, pick.intent).setup().get()
        val list = select.findViewById<RecyclerView>(R.id.recycler_view)
        // Both structures seeded in setUp must be listed, in the order they were created.
        waitFor { list.adapter?.itemCount == 2 }
        val rows = list.rows().map { it.findViewById<RadioButton>(R.id.rb_item) }
        assertEquals(listOf("Term fee", "Lab fee"), rows.map { it.text.toString() })
        rows.first { it.text == structure }.performClick()
        shadowOf(form).receiveResult(pick.intent, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        assertEquals(structure, form.binding.tvSelectFeeStructure.text.toString())

        form.binding.bDone.performClick()
        val next = shadowOf(form).nextStartedActivityForResult
        val record = Robolectric.buildActivity(PaymentsInstallmentsActivity::class.java, next.intent).setup().get()
        // Counting first lets the wait below also work on the second call, when one record already
        // exists.
        val before = records().size
        record.binding.btnSave.performClick()
        waitFor { records().size > before }
        // Results are passed up by hand, from the instalments screen to the form and then from the
        // form to the fees screen.
        shadowOf(form).receiveResult(next.intent, shadowOf(record).resultCode, null)
        shadowOf(fees).receiveResult(open.intent, shadowOf(form).resultCode, null)
    }

    /** The fees screen as the drawer's Fee management row opens it. */
    private fun openFees(): PaymentsActivity {
        val row = DeeplinkModel().apply { screen = "SCREEN_PAYMENTS" }
        val fees = Robolectric.buildActivity(PaymentsActivity::class.java, DeeplinkNavigator.resolveIntent(app, row)).setup().get()
        // The pager adapter is set once the screen has loaded.
        waitFor { fees.pagerAdapter != null }
        return fees
    }

    @Test
    fun aTutorCreatesTwoRecordsWithStructuresPickedFromHisList() {
        val fees = openFees()
        createRecord(fees, "Term 1", "Term fee")
        createRecord(fees, "Lab", "Lab fee")
        // The store returns records in the order they were created.
        assertEquals(listOf("Term 1", "Lab"), records().map { it.get("name").asString })
        assertEquals(listOf(12000.0, 3000.0), records().map { it.get("discountedAmount").asDouble })
        assertEquals(listOf(2, 1), records().map { it.getAsJsonArray("instalments").size() })
    }

    @Test
    fun aRecordedPaymentLowersTheDueAndThePaidListShowsItOnTheFirstRefresh() {
        val fees = openFees()
        // The screen has four tabs, and the paid tab is index 2.
        assertEquals(4, fees.pagerAdapter.count)
        createRecord(fees, "Term 1", "Term fee")
        val upcoming = fees.upcomingFragment
        upcoming.refreshData(true)
        // Two upcoming items are the two instalments of the 12000 structure, which gives 6000
        // each.
        waitFor { upcoming.upcomingAdapter?.itemCount == 2 }
        upcoming.binding.rvUnpaidUpcoming.row(0).performClick()
        upcoming.recordPaymentText.performClick()
        val payment = Robolectric.buildActivity(RecordPaymentActivity::class.java, shadowOf(fees).nextStartedActivity).setup().get()
        // Saved as it opens, the payment records 6000 in cash, as the card total of ₹0 below
        // shows.
        payment.binding.btnSave.performClick()
        waitFor { payment.isFinishing }

        val paid = fees.pagerAdapter.getItem(2) as PaidFragment
        // SwipeRefreshLayout's listener is read from its private mListener field by reflection, so
        // the refresh runs as a pull would run it.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (pull.get(paid.binding.swipeRefreshLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { paid.paidTransactionAdapter.itemCount == 1 }
        assertEquals(1, paid.paidTransactionAdapter.itemCount)
        assertEquals("₹6,000", paid.binding.tvTotalAmount.text.toString())
        assertEquals("₹6,000", paid.binding.tvCashAmount.text.toString())
        assertEquals("₹0", paid.binding.tvCardAmount.text.toString())

        paid.binding.rvPaid.row(0).performClick()
        paid.tvViewRecord.performClick()
        val record = Robolectric.buildActivity(PaymentsInstallmentsActivity::class.java, shadowOf(fees).nextStartedActivityForResult.intent).setup().get()
        waitFor { record.binding.rvInstalments.adapter != null }
        // The remaining due is 12000 − 6000 = 6000.
        assertEquals(app.getString(R.string.due_amount_x, "₹6,000"), record.binding.tvDueAmount.text.toString())
    }
}
