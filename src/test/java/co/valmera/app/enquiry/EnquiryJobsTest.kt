/*
 * Runs the tutor's enquiry screens end to end on the in-test server. It covers the list reached
 * through the SCREEN_ENQUIRY deeplink, the add and edit form, the details screen's actions, and
 * filtering. seed inserts an enquiry assigned to 201, then writes createdAt onto the returned
 * record so each test can set the date. Robolectric does not pass results between screens, so each
 * test does it by hand. It builds the next activity from the intent the screen started, and feeds
 * its result back with receiveResult.
 */
package co.valmera.app.enquiry

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.pickTomorrow
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.data.model.enquiry.EnquiryStatus
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment
import co.valmera.app.ui.common.utils.dialogs.TimePickerDialogFragment
import co.valmera.app.ui.tutor.composemessage.CreateMessageActivity
import co.valmera.app.ui.tutor.enquiry.details.EnquiryDetailsActivity
import co.valmera.app.ui.tutor.enquiry.edit.EditEnquiryActivity
import co.valmera.app.ui.tutor.enquiry.enterdetails.EnquiryDetailsFragment
import co.valmera.app.ui.tutor.enquiry.list.EnquiryListActivity
import co.valmera.app.utils.DeeplinkNavigator
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Enquiries from the tutor's drawer: made with the form, then acted on from their screen, and the list filtered. */
@RunWith(RobolectricTestRunner::class)
class EnquiryJobsTest : TestSupport() {

    @Before
    fun setUp() {
        startServer()
        signIn(201)
    }

    /**
     * createdAt is set after the insert, on the object insert returns. The filter test relies on
     * this value to leave one converted enquiry outside its date range.
     */
    private fun seed(name: String, status: String, createdAt: String = "2026-12-10T10:00:00.000Z") =
        server.store.insert("enquiries", JsonObject().apply {
            addProperty("orgId", 101)
            addProperty("name", name)
            addProperty("mobile", "9876500002")
            addProperty("source", "Hoarding")
            addProperty("status", status)
            addProperty("assignedLead", "201")
            addProperty("assignedLeadName", "Tutor")
        }).apply { addProperty("createdAt", createdAt) }

    private fun openList(): EnquiryListActivity {
        // The list is opened the way the drawer does, through the deeplink resolver.
        val intent = DeeplinkNavigator.resolveIntent(app, DeeplinkModel().apply { screen = "SCREEN_ENQUIRY" })!!
        return Robolectric.buildActivity(EnquiryListActivity::class.java, intent).setup().get()
    }

    @Test
    fun theFormMakesAnEnquiryWithItsFirstFollowUpOnceItsRequiredFieldsAreFilled() {
        val list = openList()
        // item_add starts the form activity, which is then built from that started intent.
        shadowOf(list).clickMenuItem(R.id.item_add)
        val formIntent = shadowOf(list).nextStartedActivity
        val form = Robolectric.buildActivity(EditEnquiryActivity::class.java, formIntent).setup().get()
        // The form's fields and done button live in an EnquiryDetailsFragment, found by its TAG.
        val fragment = form.supportFragmentManager.findFragmentByTag(EnquiryDetailsFragment.TAG) as EnquiryDetailsFragment
        // An empty form is refused first for the missing lead, before any other field is checked.
        fragment.binding.bDone.performClick()
        assertEquals(app.getString(R.string.select_person_to_assign_lead), ShadowToast.getTextOfLatestToast())

        assignFirstLead(form, fragment.binding.ivAddLead)
        fragment.binding.etMobile.setText("9876500001")
        // With lead and mobile set but no name, the name toast comes next, so the checks run in
        // this order.
        fragment.binding.bDone.performClick()
        assertEquals(app.getString(R.string.enter_name_msg), ShadowToast.getTextOfLatestToast())

        fragment.binding.etName.setText("Asha")
        fragment.binding.etSubject.setText("Class 10 Maths")
        // Follow-up position 1 is expected to give a call, as the stored activity's type "call"
        // confirms.
        fragment.binding.spinnerFollowUp.setSelection(1)
        fragment.binding.tvSelectDate.performClick()
        // The follow-up is picked for tomorrow at hour 10, and its stored endTime must contain "
        // 10:00:".
        pickTomorrow(fragment.childFragmentManager, 10)
        fragment.binding.bDone.performClick()
        waitFor { form.isFinishing }
        val saved = server.store.findOne("enquiries") { it.get("name").asString == "Asha" }!!
        assertEquals("201", saved.get("assignedLead").asString)
        assertEquals("open", saved.get("status").asString)
        // The follow-up is linked to the enquiry by enquiryId equal to the saved id.
        val followUp = server.store.findOne("enquiryActivities") { it.get("enquiryId") == saved.get("id") }!!
        assertEquals("call", followUp.get("type").asString)
        assertTrue(followUp.get("endTime").asString.contains(" 10:00:"))

        // Feeding the form's result back makes the list reload and show the one new enquiry.
        shadowOf(list).receiveResult(formIntent, Activity.RESULT_OK, shadowOf(form).resultIntent)
        waitFor { list.enquiries.size == 1 }
        assertEquals("Asha", list.enquiries.single().name)
    }

    @Test
    fun anEnquiryIsCalledTextedMovedOnFollowedUpEditedAndDeleted() {
        // The seeded id is used later to check the stored status and the deletion.
        val id = seed("Ravi", "open").get("id").asLong
        val list = openList()
        waitFor { list.enquiries.size == 1 }
        list.binding.rvEnquiries.row(0).performClick()
        val screen = Robolectric.buildActivity(EnquiryDetailsActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        val info = screen.findViewById<View>(R.id.layout_enquiry_info)

        // The call button starts an intent whose data is a tel: URI of the seeded mobile.
        info.findViewById<View>(R.id.btn_call).performClick()
        assertEquals("tel:9876500002", shadowOf(screen).nextStartedActivity.dataString)
        // The SMS button opens CreateMessageActivity and passes the mobile as an extra.
        info.findViewById<View>(R.id.btn_sms).performClick()
        val sms = shadowOf(screen).nextStartedActivity
        assertEquals(CreateMessageActivity::class.java.name, sms.component!!.className)
        assertEquals("9876500002", sms.getStringExtra("PARAM_ENQUIRY_MOBILE"))

        // The status sheet is a BottomSheetDialog. Its row 2 is expected to be converted, both on
        // screen and in the store.
        screen.findViewById<View>(R.id.btn_update_status).performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<RecyclerView>(R.id.rv_statuses)!!.row(2).performClick()
        val status = screen.findViewById<TextView>(R.id.tv_status)
        waitFor { status.text == app.getString(R.string.enquiry_status_converted) }
        assertEquals(app.getString(R.string.enquiry_status_converted), status.text)
        assertEquals("converted", server.store.get("enquiries", id).get("status").asString)

        // Adding a demo for tomorrow at hour 11 makes one activity appear in the list.
        screen.findViewById<View>(R.id.btn_add_demo).performClick()
        pickTomorrow(screen.supportFragmentManager, 11)
        val activities = screen.findViewById<RecyclerView>(R.id.rv_activities)
        waitFor { activities.adapter!!.itemCount == 1 }
        // Marking the demo done removes it from the list and stores its status as "done".
        activities.row(0).performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(R.id.ll_mark_done)!!.performClick()
        waitFor { activities.adapter!!.itemCount == 0 }
        assertEquals("done", server.store.findOne("enquiryActivities") { it.get("type").asString == "demo" }!!.get("status").asString)

        info.findViewById<View>(R.id.btn_edit).performClick()
        val editIntent = shadowOf(screen).nextStartedActivity
        val edit = Robolectric.buildActivity(EditEnquiryActivity::class.java, editIntent).setup().get()
        val form = edit.supportFragmentManager.findFragmentByTag(EnquiryDetailsFragment.TAG) as EnquiryDetailsFragment
        // idle runs before the name field is read, and the field must already hold the seeded
        // name.
        idle()
        assertEquals("Ravi", form.binding.etName.text.toString())
        form.binding.etName.setText("Ravi Kumar")
        form.binding.bDone.performClick()
        waitFor { edit.isFinishing }
        // Returning the edit result updates the shown name. The stored status stays converted, so
        // the edit keeps the earlier status change.
        shadowOf(screen).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).resultIntent)
        assertEquals("Ravi Kumar", info.findViewById<TextView>(R.id.tv_name).text)
        assertEquals("converted", server.store.get("enquiries", id).get("status").asString)

        // Delete asks for confirmation; once confirmed, the screen finishes with RESULT_OK and the
        // record is gone from the store.
        shadowOf(screen).clickMenuItem(R.id.item_delete)
        confirm(screen.supportFragmentManager)
        waitFor { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertNull(server.store.get("enquiries", id))
    }

    @Test
    fun aFollowUpAlreadyPastIsRefusedAndTheScreenNeedsItsExtras() {
        val enquiry = Enquiry().apply { name = "Meena"; mobile = "9876500003" }
        // An Enquiry given only a name and mobile makes the screen show the error toast and finish
        // during setup.
        val bare = Robolectric.buildActivity(EnquiryDetailsActivity::class.java,
            Intent().putExtra(EnquiryDetailsActivity.PARAM_ENQUIRY, enquiry)).setup().get()
        assertTrue(bare.isFinishing)
        assertEquals(app.getString(R.string.enquiry_display_error), ShadowToast.getTextOfLatestToast())

        val id = seed("Meena", "open").get("id").asInt
        val list = openList()
        waitFor { list.enquiries.size == 1 }
        // The list's enquiry carries the seeded id, which the details screen is opened with.
        assertEquals(id, list.enquiries.single().id)
        list.binding.rvEnquiries.row(0).performClick()
        val screen = Robolectric.buildActivity(EnquiryDetailsActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        screen.findViewById<View>(R.id.btn_add_call).performClick()
        idle()
        val date = (screen.supportFragmentManager.findFragmentByTag(DatePickerDialogFragment.TAG) as DialogFragment).dialog as DatePickerDialog
        // The date is accepted as the picker shows it.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val time = (screen.supportFragmentManager.findFragmentByTag(TimePickerDialogFragment.TAG) as DialogFragment).dialog as TimePickerDialog
        // Setting 00:00 on that date gives a time the screen refuses with the time-alert toast.
        time.updateTime(0, 0)
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(app.getString(R.string.enquiry_time_alert_msg), ShadowToast.getTextOfLatestToast())
        // The refused follow-up stored no activity at all.
        assertNull(server.store.findOne("enquiryActivities") { true })
    }

    @Test
    fun theListShowsOnlyTheEnquiriesTheFilterPicks() {
        seed("Open one", "open")
        seed("Converted one", "converted")
        // Of the two converted enquiries, only this one is dated outside the range sent below.
        seed("Old converted", "converted", "2026-01-02T10:00:00.000Z")
        val list = openList()
        waitFor { list.enquiries.size == 3 }
        // Only converted is marked selected in the full status list sent back.
        val statuses = EnquiryStatus.getEnquiryStatuses(app).onEach { it.isSelected = it.value == "converted" }
        shadowOf(list).clickMenuItem(R.id.item_filter)
        val filterIntent = shadowOf(list).nextStartedActivity
        // The filter result is built by hand rather than by driving the filter screen: the
        // selected statuses plus a date range.
        shadowOf(list).receiveResult(filterIntent, Activity.RESULT_OK, Intent()
            .putParcelableArrayListExtra("param_statuses", statuses)
            .putExtra("param_start_date", "01 Dec 2026").putExtra("param_end_date", "31 Dec 2026"))
        // Only Converted one matches both the status and the date range.
        waitFor { list.enquiries.size == 1 }
        assertEquals("Converted one", list.enquiries.single().name)
    }
}
