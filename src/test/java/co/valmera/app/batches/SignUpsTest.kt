/*
 * Walks a tutor from the home drawer to the sign-ups list and through both of a row's options.
 * startWithBatch prepares a batch, and the stored sign-in settings set both add permissions to 1
 * before any screen is built. Robolectric only records started intents, so each next screen is
 * built by hand from the intent the previous one launched. Adding to a batch goes through a picker
 * started for a result, which is handed back with receiveResult. Adding to the enquiries opens a
 * form that needs a lead and a dated follow-up before it saves to the fake server.
 */
package co.valmera.app.batches

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.pickTomorrow
import co.valmera.app.tapDrawerRow
import co.valmera.app.ui.common.userprofile.UserProfileActivity
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity
import co.valmera.app.ui.tutor.enquiry.edit.EditEnquiryActivity
import co.valmera.app.ui.tutor.enquiry.enterdetails.EnquiryDetailsFragment
import co.valmera.app.ui.tutor.home.HomeActivity
import co.valmera.app.ui.tutor.signups.SignUpsActivity
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The tutor's drawer opens the students who signed up in the app; one is added to a batch and to the enquiries from the list. */
@RunWith(RobolectricTestRunner::class)
class SignUpsTest : BatchesTestSupport() {

    @Test
    fun tutorOpensTheSignUpsFromTheDrawerAndAddsOneToABatchAndToTheEnquiries() {
        startWithBatch()
        // The settings are saved before the home is built, so the screens created afterwards read
        // them.
        app.dataManager.saveSignInSettings(JsonObject().apply { addProperty("addToBatchPermission", 1); addProperty("addToEnquiryPermission", 1) })
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Tapping the row only records an intent; startedScreen on the next line fetches it, and
        // the sign-ups screen is built from it.
        tapDrawerRow(home, "Sign-ups")
        val screen = Robolectric.buildActivity(SignUpsActivity::class.java, startedScreen(SignUpsActivity::class.java)).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rv_sign_ups)
        // The list fills from the server after setup, so assertions wait until it holds the single
        // sign-up.
        waitFor { list.adapter?.itemCount == 1 }
        val row = list.row(0)
        assertEquals("Ravi Kumar", row.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.tv_new).visibility)
        row.findViewById<View>(R.id.iv_profile).performClick()
        // The profile button starts the profile screen with the user's id passed as the string
        // "202" under EXTRA_USER_ID.
        assertEquals("202", shadowOf(screen).nextStartedActivity.also {
            assertEquals(UserProfileActivity::class.java.name, it.component!!.className) }.getStringExtra("EXTRA_USER_ID"))

        row.findViewById<View>(R.id.iv_options).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's listener is called directly with the menu item, which is what a tap on that
        // item would do.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.item_add_to_batch))
        // The latest screen started comes first, the profile opened above until the batches come and the picker opens.
        waitFor { shadowOf(screen).peekNextStartedActivityForResult().intent.component?.className == SelectActivity::class.java.name }
        // Taking the request off the queue keeps its intent, which receiveResult needs to match
        // the result to this request.
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(SelectActivity::class.java, request).setup().get()
        val batches = picker.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { (batches.adapter?.itemCount ?: 0) > 0 }
        // Tapping the first batch's radio button is what sets the picker's result code and intent.
        batches.row(0).findViewById<View>(R.id.rb_item).performClick()
        // The picker's result is delivered to the sign-ups screen as if the picker had finished.
        shadowOf(screen).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The toast appears only once the add call returns, so the store is checked after it
        // shows.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // The stored user 202 must now list the batch that startWithBatch created.
        assertTrue(user(202).getAsJsonArray("batchIds").any { it.asLong == batchId })
        assertEquals(screen.getString(R.string.student_added), ShadowToast.getTextOfLatestToast())

        // The enquiry form holds his name and number; with its lead and first follow-up it makes the enquiry.
        row.findViewById<View>(R.id.iv_options).performClick()
        val options = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(options).onMenuItemClickListener.onMenuItemClick(options.menu.findItem(R.id.item_add_to_enquiry))
        // The add-to-enquiry option starts the form directly, not for a result, so it is built
        // from the recorded intent.
        val form = Robolectric.buildActivity(EditEnquiryActivity::class.java, startedScreen(EditEnquiryActivity::class.java)).setup().get()
        val details = form.supportFragmentManager.findFragmentByTag(EnquiryDetailsFragment.TAG) as EnquiryDetailsFragment
        // The form is prefilled with the sign-up's name and mobile.
        assertEquals(listOf("Ravi Kumar", "9000000002"), listOf(details.binding.etName.text.toString(), details.binding.etMobile.text.toString()))
        assignFirstLead(form, details.binding.ivAddLead)
        // Selecting position 1 asks for a follow-up date, so the first Done is refused with a
        // toast until a date is picked.
        details.binding.spinnerFollowUp.setSelection(1)
        details.binding.bDone.performClick()
        assertEquals(app.getString(R.string.select_followup_date), ShadowToast.getTextOfLatestToast())
        details.binding.tvSelectDate.performClick()
        // The date comes from the date picker in the details fragment's child fragment manager.
        pickTomorrow(details.childFragmentManager, 10)
        details.binding.bDone.performClick()
        // The form finishes only after the enquiry is saved, so the store is read after it closes.
        waitFor { form.isFinishing }
        // single() also fails the test unless exactly one enquiry was created.
        val enquiry = server.store.find("enquiries") { true }.single()
        assertEquals(listOf("Ravi Kumar", "9000000002"), listOf(enquiry.get("name").asString, enquiry.get("mobile").asString))
    }
}
