package co.valmera.app.profiles

import android.app.Activity
import android.content.Intent
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.ui.common.userprofile.editparent.AddEditParentActivity
import co.valmera.app.ui.tutor.studentDetails.addparent.AddParentFromContactsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A student's parent added by hand or from contacts, and a parent edited, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class ParentsTest : TestSupport() {

    @Before
    fun setUp() {
        startServer()
        signIn(201)
    }

    @After
    fun tearDown() = stopServer()

    private fun open(intent: Intent) =
        Robolectric.buildActivity(AddEditParentActivity::class.java, intent.setClass(app, AddEditParentActivity::class.java)).setup().get()

    @Test
    fun tutorAddsAParentByHandAfterTheEmptyNameCheck() {
        val screen = open(Intent().putExtra(AddEditParentActivity.EXTRA_STUDENT_ID, 202))
        screen.binding.mobileInput.setText("9000000044")
        screen.binding.saveButton.performClick()
        assertEquals(screen.getString(R.string.name_cant_be_empty), ShadowToast.getTextOfLatestToast())

        screen.binding.nameInput.setText("Sunil Kumar")
        screen.binding.saveButton.performClick()
        waitFor { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val parent = server.store.findOne("users") { it.get("mobile").asString == "9000000044" }
        assertEquals("PARENT", parent.get("role").asString)
        assertTrue(server.store.get("users", 202).getAsJsonArray("parentIds").contains(parent.get("id")))
    }

    @Test
    fun tutorEditsAParent() {
        val screen = open(Intent().putExtra(AddEditParentActivity.EXTRA_PARENT_ID, 203)
            .putExtra(AddEditParentActivity.EXTRA_USER_NAME, "Meena Kumar").putExtra(AddEditParentActivity.EXTRA_USER_NUMBER, "9000000003"))
        assertEquals("9000000003", screen.binding.mobileInput.text.toString())
        screen.binding.nameInput.setText("Meena K")
        screen.binding.saveButton.performClick()
        waitFor { screen.isFinishing }
        assertEquals("Meena K", server.store.get("users", 203).get("name").asString)
    }

    @Test
    fun aParentPickedFromContactsFillsTheForm() {
        val screen = open(Intent().putExtra(AddEditParentActivity.EXTRA_STUDENT_ID, 202))
        screen.binding.addFromContactsButton.performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        assertTrue(request.intent.getBooleanExtra("IS_FROM_ADD_EDIT_PARENT", false))

        val picker = Robolectric.buildActivity(AddParentFromContactsActivity::class.java, request.intent).setup().get()
        picker.onContactsSelected(arrayListOf(ContactModel("Kiran Rao", "+91 90000 00055")))
        assertTrue(picker.isFinishing)
        shadowOf(screen).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("Kiran Rao", screen.binding.nameInput.text.toString())
        assertEquals("9000000055", screen.binding.mobileInput.text.toString())
    }
}
