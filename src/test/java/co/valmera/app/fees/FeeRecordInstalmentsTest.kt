/*
 * Tests the fee record instalments screen against the test server: creating, updating and deleting
 * records, the add/edit instalment screen's checks, and a create the server refuses. A record is
 * either passed whole as the param_fee_record extra or given only by id, so the screen loads it.
 * Each add/edit screen is built from the intent the record screen started, and its result is
 * handed back with receiveResult.
 */
package co.valmera.app.fees

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import co.valmera.app.R
import co.valmera.app.data.model.payments.feerecord.FeeRecord
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.FeeRecordMvpView
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.FeeRecordPresenter
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.PaymentsInstallmentsActivity
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.addedit.AddEditInstallmentActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.Gson
import io.reactivex.disposables.CompositeDisposable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * A record id of -1 marks a record not yet stored. Such a record is created on save, while a
 * stored record is updated.
 */
@RunWith(RobolectricTestRunner::class)
class FeeRecordInstalmentsTest : FeesTestSupport() {

    @Before
    fun setUp() = startSignedIn()

    /** A new record as FeeRecordActivity hands it on: one student, the structure's two instalments of 5000. */
    private fun newRecord(structureId: Int) = Gson().fromJson("""{"id": -1, "name": "Term 1", "structureId": $structureId,
        "taxType": 2, "discountedAmount": 10000, "handlingFeePayerType": 1, "dateOfJoining": "2026-01-10T00:00:00.000Z",
        "localSelectedStudents": [{"studentId": 202}], "localFilterString": "[]",
        "instalments": [{"discountedAmount": 5000, "dueDate": "2026-01-10T00:00:00.000Z", "isActive": 1},
                        {"discountedAmount": 5000, "dueDate": "2026-02-10T00:00:00.000Z", "isActive": 1}]}""", FeeRecord::class.java)

    private fun openRecord(record: FeeRecord): PaymentsInstallmentsActivity {
        val screen = Robolectric.buildActivity(PaymentsInstallmentsActivity::class.java,
            Intent(app, PaymentsInstallmentsActivity::class.java).putExtra("param_fee_record", record)).setup().get()
        // For a new record (id -1) only the tax rate is awaited, since its instalments come with
        // the extra. For an id, the test also waits until the list has an adapter.
        waitFor { app.dataManager.getTaxRate() != -1f && (record.id == -1 || screen.binding.rvInstalments.adapter != null) }
        return screen
    }

    /** Opens the add/edit screen the record screen asked for, lets [fill] use it, and hands its result back. */
    private fun addOrEdit(screen: PaymentsInstallmentsActivity, fill: (AddEditInstallmentActivity) -> Unit) {
        val request = shadowOf(screen).nextStartedActivityForResult
        val editor = Robolectric.buildActivity(AddEditInstallmentActivity::class.java, request.intent).setup().get()
        fill(editor)
        editor.binding.btnSave.performClick()
        // The latest toast is the failure message, so a refused save shows why the editor did not
        // finish.
        assertTrue(ShadowToast.getTextOfLatestToast() ?: "", editor.isFinishing)
        shadowOf(screen).receiveResult(request.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
    }

    private fun pickDueDate(editor: AddEditInstallmentActivity) {
        editor.binding.tvDueDate.performClick()
        waitFor { ShadowDialog.getLatestDialog() is DatePickerDialog }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePicker months start at zero, so 2 is March, which gives the 2026-03-10 checked
            // later.
            updateDate(2026, 2, 10)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitFor { editor.binding.tvDueDate.text.isNotEmpty() }
    }

    private fun storedRecords() = server.store.find("feeRecords", null)

    @Test
    fun newRecordWithAnAddedInstalmentIsCreatedOnTheServer() {
        val structure = storeStructure("Term fee", listOf(5000, 5000), taxType = 2)
        val screen = openRecord(newRecord(structure.get("id").asInt))
        assertEquals(2, screen.binding.rvInstalments.adapter!!.itemCount)

        screen.binding.btnAddInstalment.performClick()
        addOrEdit(screen) { editor ->
            editor.binding.etAmount.setText("2000")
            // 360.00 is 18% of 2000, and 2360.00 is the amount plus that tax, under the
            // structure's tax type 2.
            assertEquals("360.00", editor.binding.tvTax.text.toString())
            assertEquals("2360.00", editor.binding.tvTotal.text.toString())
            pickDueDate(editor)
        }
        assertEquals(3, screen.binding.rvInstalments.adapter!!.itemCount)

        screen.binding.btnSave.performClick()
        // Waits for both the stored row and the toast, since the toast comes after the create
        // call.
        waitFor { storedRecords().isNotEmpty() && ShadowToast.getTextOfLatestToast() != null }
        val stored = storedRecords().single()
        // The stored total is 5000 + 5000 + 2000 = 12000. It comes from the instalments, not from
        // the 10000 the record started with.
        assertEquals(12000.0, stored.get("discountedAmount").asDouble, 0.001)
        assertEquals(listOf(5000.0, 5000.0, 2000.0), stored.getAsJsonArray("instalments").map { it.asJsonObject.get("discountedAmount").asDouble })
        assertEquals("2026-03-10", stored.getAsJsonArray("instalments")[2].asJsonObject.get("dueDate").asString.take(10))
        assertEquals("Record created successfully", ShadowToast.getTextOfLatestToast())
        // After the create the result is RESULT_OK, yet the screen stays open; only the second
        // save below finishes it.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        // Saved again, the created record is updated rather than created a second time.
        screen.binding.btnSave.performClick()
        waitFor { screen.isFinishing }
        // Still one stored record after both saves.
        assertEquals(1, storedRecords().size)
    }

    @Test
    fun savedRecordIsEditedThenDeleted() {
        val structure = storeStructure("Term fee", listOf(5000, 5000))
        // The record is stored through the presenter's create request, in the form the screen
        // itself sends. blockingGet waits for the call to end.
        val created = app.dataManager.createFeeRecord(app.dataManager.getAccessToken(),
            FeeRecordPresenter<FeeRecordMvpView>(app.dataManager, SchedulerProvider(), CompositeDisposable())
                .apply { setFeeRecord(newRecord(structure.get("id").asInt)) }.buildCreateRequest(), null).blockingGet().data.data
        // Only the id is given, so the screen must fetch the instalments from the server.
        val screen = openRecord(FeeRecord().apply { id = created.id })
        assertEquals(2, screen.binding.rvInstalments.adapter!!.itemCount)

        screen.binding.rvInstalments.row(1).findViewById<View>(R.id.edit_icon).performClick()
        addOrEdit(screen) { editor ->
            assertEquals("5000.0", editor.binding.etAmount.text.toString())
            editor.binding.etAmount.setText("4000")
            editor.binding.etRemarks.setText("Reduced")
        }
        screen.binding.btnSave.performClick()
        waitFor { screen.isFinishing }
        assertEquals("Record updated successfully", ShadowToast.getTextOfLatestToast())
        val instalments = storedRecords().single().getAsJsonArray("instalments").map { it.asJsonObject }
        // Only the edited second instalment changed.
        assertEquals(listOf(5000.0, 4000.0), instalments.map { it.get("discountedAmount").asDouble })
        assertEquals("Reduced", instalments[1].get("remarks").asString)

        val again = openRecord(FeeRecord().apply { id = created.id })
        // This menu item asks for confirmation first. The delete follows once confirm accepts it.
        shadowOf(again).clickMenuItem(R.id.option_1)
        confirm(again.supportFragmentManager)
        waitFor { again.isFinishing }
        assertEquals("Record deleted successfully", ShadowToast.getTextOfLatestToast())
        assertTrue(storedRecords().isEmpty())
    }

    @Test
    fun instalmentFormChecksAmountThenDateAndNeedsItsExtras() {
        // These three extras are what the editor reads. Without them it finishes at once, as the
        // last lines show.
        val intent = Intent(app, AddEditInstallmentActivity::class.java)
            .putExtra("param_tax_type", AppConstants.TaxType.NO_TAX)
            .putExtra("param_tax_amount", 18f)
            .putExtra("param_fee_record_doj", "2026-01-10T00:00:00.000Z")
        val editor = Robolectric.buildActivity(AddEditInstallmentActivity::class.java, intent).setup().get()
        editor.binding.btnSave.performClick()
        // The amount is checked before the date, and a refused save leaves the editor open.
        assertEquals("Enter the amount!", ShadowToast.getTextOfLatestToast())
        editor.binding.etAmount.setText("100")
        editor.binding.btnSave.performClick()
        assertEquals("Select a date!", ShadowToast.getTextOfLatestToast())
        assertTrue(!editor.isFinishing)

        val noExtras = Robolectric.buildActivity(AddEditInstallmentActivity::class.java).setup().get()
        assertTrue(noExtras.isFinishing)
    }

    @Test
    fun serverRefusesInstalmentsThatDoNotAddUpAndAnUnknownRecordShowsEmpty() {
        val structure = storeStructure("Term fee", listOf(5000, 5000))
        // 5000 + 4000 does not add up to the record's 10000.
        val record = newRecord(structure.get("id").asInt).apply { instalments[1].discountedAmount = 4000.0 }
        val screen = openRecord(record)
        screen.binding.btnSave.performClick()
        // The toast text is not checked, only that one was shown.
        waitFor { ShadowToast.shownToastCount() > 0 }
        assertTrue(storedRecords().isEmpty())
        assertTrue(!screen.isFinishing)

        // No stored record has id 77, so the screen shows its empty view.
        val unknown = openRecord(FeeRecord().apply { id = 77 })
        waitFor { unknown.binding.tvEmpty.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, unknown.binding.tvEmpty.visibility)
    }
}
