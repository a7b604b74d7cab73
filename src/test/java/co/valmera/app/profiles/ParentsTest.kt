/*
 * Checks that choosing a contact in the contacts picker fills the add/edit parent form. The parent
 * screen is built for student 202, its contacts button starts the picker for a result, the picker
 * is built from that same intent and handed one contact, and the picker's result is delivered back
 * to the parent screen before the form is read.
 */
package co.valmera.app.profiles

import android.content.Intent
import co.valmera.app.TestSupport
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.ui.common.userprofile.editparent.AddEditParentActivity
import co.valmera.app.ui.tutor.studentDetails.addparent.AddParentFromContactsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A student's parent picked from contacts fills the parent form. */
@RunWith(RobolectricTestRunner::class)
class ParentsTest : TestSupport() {

    @Before
    fun setUp() {
        startServer()
        signIn(201)
    }

    /**
     * setClass points the bare intent at the parent screen, so callers only add extras.
     */
    private fun open(intent: Intent) =
        Robolectric.buildActivity(AddEditParentActivity::class.java, intent.setClass(app, AddEditParentActivity::class.java)).setup().get()

    @Test
    fun aParentPickedFromContactsFillsTheForm() {
        val screen = open(Intent().putExtra(AddEditParentActivity.EXTRA_STUDENT_ID, 202))
        screen.binding.addFromContactsButton.performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        // The request carries IS_FROM_ADD_EDIT_PARENT set to true, which the picker receives
        // because it is built from this intent.
        assertTrue(request.intent.getBooleanExtra("IS_FROM_ADD_EDIT_PARENT", false))

        val picker = Robolectric.buildActivity(AddParentFromContactsActivity::class.java, request.intent).setup().get()
        // Calls the selection callback directly instead of driving the contact list.
        picker.onContactsSelected(arrayListOf(ContactModel("Kiran Rao", "+91 90000 00055")))
        assertTrue(picker.isFinishing)
        shadowOf(screen).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("Kiran Rao", screen.binding.nameInput.text.toString())
        // The number comes out normalised: "+91 90000 00055" loses its country prefix and spaces
        // and becomes 9000000055.
        assertEquals("9000000055", screen.binding.mobileInput.text.toString())
    }
}
