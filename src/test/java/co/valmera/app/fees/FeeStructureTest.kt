/*
 * Creates a fee structure starting from an empty structures list. The form's create-instalments
 * button checks the name and then the amount, then opens the instalments screen, whose save stores
 * the structure on the test server. Results are passed by hand from the instalments screen to the
 * form and from the form to the list. The list then shows one row.
 */
package co.valmera.app.fees

import android.app.Activity
import android.view.View
import co.valmera.app.R
import co.valmera.app.ui.tutor.feemanagement.settings.structures.StructuresSettingsActivity
import co.valmera.app.ui.tutor.feemanagement.structure.FeeStructureActivity
import co.valmera.app.ui.tutor.feemanagement.structure.installments.StructureInstallmentsActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A tutor creates a fee structure from the structures list, with the form's checks, and the list shows it. */
@RunWith(RobolectricTestRunner::class)
class FeeStructureTest : FeesTestSupport() {

    @Before
    fun setUp() = startSignedIn()

    @Test
    fun aNewStructureIsCheckedSavedAndListed() {
        val list = Robolectric.buildActivity(StructuresSettingsActivity::class.java).setup().get()
        // The list starts empty, since no structure is stored yet.
        waitFor { list.binding.emptyView.visibility == View.VISIBLE }
        list.binding.addStructureButton.performClick()
        val open = shadowOf(list).nextStartedActivityForResult
        val form = Robolectric.buildActivity(FeeStructureActivity::class.java, open.intent).setup().get()
        // The form can check and split the amount only after the tax percent and fee settings have
        // loaded.
        waitFor { form.taxPercent != null && form.feeSettingsId != -1 }

        form.binding.btnCreateInstallments.performClick()
        assertEquals(app.getString(R.string.please_enter_a_valid_template_name), ShadowToast.getTextOfLatestToast())
        form.binding.etStructureName.setText("Term fee")
        // An amount of 0 is refused, just like an empty name.
        form.binding.etFeeAmount.setText("0")
        form.binding.btnCreateInstallments.performClick()
        assertEquals(app.getString(R.string.please_enter_a_valid_fee_amount), ShadowToast.getTextOfLatestToast())
        form.binding.etFeeAmount.setText("10001")
        form.binding.etInstallments.setText("3")
        form.binding.btnCreateInstallments.performClick()

        val next = shadowOf(form).nextStartedActivityForResult
        val instalments = Robolectric.buildActivity(StructureInstallmentsActivity::class.java, next.intent).setup().get()
        // 10001 split three ways is 3333 with 2 left over. The first instalment takes the
        // remainder: 3335, 3333, 3333.
        assertEquals(listOf(3335.0, 3333.0, 3333.0), instalments.feeStructure.instalments.map { it.amount })
        instalments.binding.btnSave.performClick()
        waitFor { instalments.isFinishing }
        shadowOf(form).receiveResult(next.intent, shadowOf(instalments).resultCode, shadowOf(instalments).resultIntent)
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        // The list gets the form's result intent with RESULT_OK and reloads to one row.
        shadowOf(list).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(form).resultIntent)
        waitFor { list.adapter.itemCount == 1 }
        assertEquals("Term fee", server.store.find("feeStructures", null)[0].get("name").asString)
    }
}
