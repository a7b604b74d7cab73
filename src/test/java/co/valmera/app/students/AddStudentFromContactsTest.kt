/*
 * Tests adding students to a batch from the address book. The helper registers a contacts provider
 * holding the given name and number pairs, then opens AddStudentsActivity for MATHS7 and taps its
 * second button, checking that this starts AddStudentFromContactsActivity. It builds that screen
 * from the started intent, ticks every row and submits. Tests then wait for the screen to finish
 * or for the error sheet, and compare the returned students and the server's stored users. setUp
 * grants READ_CONTACTS before any screen opens.
 */
package co.valmera.app.students

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.ContactsContract
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.batches.PickContactTest
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.student.ContactErrorModel
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.AddStudentsActivity
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts.AddStudentFromContactsActivity
import co.valmera.app.ui.tutor.batchdetails.students.bau.AddStudentBottomSheetFragment
import co.valmera.app.ui.tutor.batchdetails.students.bau.StudentErrorListInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/** A tutor adds students to a batch from the phone's contacts; the stub server stores them in the batch. */
@RunWith(RobolectricTestRunner::class)
class AddStudentFromContactsTest : TestSupport() {

    /**
     * Id of the MATHS7 batch, also handed to AddStudentsActivity as an Int in PARAM_BATCH_ID.
     */
    private var batchId = 0L

    @Before
    fun setUp() {
        startServer()
        signIn(201)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        app.dataManager.setOrganizationDetailsJson("""{"countryISO":"91","countryCode":"IN"}""")
        batchId = batch("MATHS7", "Maths 7").get("id").asLong
    }

    /** Opens the screen from the batch's add-students options and submits every contact of the address book. */
    private fun addFromContacts(vararg rows: Pair<String, String>): AddStudentFromContactsActivity {
        // Registered before the contacts screen is built, so its list can be filled from these
        // rows.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, PickContactTest.Contacts(rows.toList()))
        val options = Robolectric.buildActivity(AddStudentsActivity::class.java, Intent(app, AddStudentsActivity::class.java)
            .putExtra("PARAM_BATCH_CODE", "MATHS7").putExtra("PARAM_BATCH_ID", batchId.toInt())).setup().get()
        options.findViewById<Button>(R.id.btn_page_second).performClick()
        val started = shadowOf(options).nextStartedActivity
        assertEquals(AddStudentFromContactsActivity::class.java.name, started.component!!.className)
        // Building from the started intent keeps whatever extras AddStudentsActivity passed on.
        val screen = Robolectric.buildActivity(AddStudentFromContactsActivity::class.java, started).setup().get()
        assertEquals("Add student", screen.supportActionBar!!.title)
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // Rows load asynchronously, and the list is ready once it has one item per given contact.
        waitFor { list.adapter?.itemCount == rows.size }
        // Each row view is clicked as a CheckBox, selecting every contact before submit.
        rows.indices.forEach { (list.row(it) as CheckBox).performClick() }
        screen.findViewById<View>(R.id.submit_button).performClick()
        return screen
    }

    /**
     * Null when the server has no user with that mobile, otherwise the user's batch ids as longs.
     */
    private fun batchOf(mobile: String) = server.userByPhone(mobile)?.getAsJsonArray("batchIds")?.map { it.asLong }

    @Test
    fun twoContactsBecomeStudentsOfTheBatch() {
        // Numbers are given with a space, dashes and a +91 prefix. The assertions expect plain ten
        // digits, e.g. +91 81234-56789 becomes 8123456789.
        val screen = addFromContacts("Kiran Das" to "98765 43210", "Lata Iyer" to "+91 81234-56789")
        waitFor { screen.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val added = shadowOf(screen).resultIntent.getParcelableArrayListExtra<StudentBaseModel>("param_added_students")!!
        // Sorted by name so the check does not depend on the order of the returned students.
        assertEquals(listOf("Kiran Das" to "9876543210", "Lata Iyer" to "8123456789"), added.map { it.name to it.mobile }.sortedBy { it.first })
        assertEquals(listOf(batchId), batchOf("9876543210"))
        assertEquals(listOf(batchId), batchOf("8123456789"))
    }

    @Test
    fun aContactAlreadyInTheBatchIsListedOnTheErrorSheet() {
        // The first run adds Kiran and must finish before the duplicate attempt.
        waitFor { addFromContacts("Kiran Das" to "9876543210").isFinishing }

        val again = addFromContacts("Kiran Das" to "9876543210")
        val tag = AddStudentBottomSheetFragment::class.java.name
        waitFor { again.supportFragmentManager.findFragmentByTag(tag) != null }
        assertFalse(again.isFinishing)
        (again.supportFragmentManager.findFragmentByTag(tag) as AddStudentBottomSheetFragment).requireView()
            .findViewById<Button>(R.id.btn_view_errors).performClick()
        // Runs the click's posted work so the error list activity has been started.
        idle()

        val errorList = shadowOf(again).nextStartedActivity
        assertEquals(StudentErrorListInfoActivity::class.java.name, errorList.component!!.className)
        // Each rejected contact carries its reason in extra_param_error_list.
        val errors = errorList.getParcelableArrayListExtra<ContactErrorModel>("extra_param_error_list")!!
        assertEquals(listOf("Already in this batch"), errors.map { it.error })
        // The duplicate did not create a second user.
        assertEquals(1, server.store.find("users") { it.get("mobile").asString == "9876543210" }.size)
    }
}
