/*
 * Drives AddContactManuallyActivity under Robolectric against the stub server, signed in as user
 * 201, with an organization whose contacts are saved by mobile. Each test builds the screen with
 * open, passing the batch code and an add type: 4 adds a student, and 5 adds a parent of the
 * student given as param_student_id, titled "Add parent". fill types into the three fields and
 * done submits. Results are read from the activity's result intent, from toasts and from the
 * server's user store. setUp's order matters: the server runs before signIn and batch.
 */
package co.valmera.app.students

import android.view.View
import co.valmera.app.TestSupport
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addmanually.AddContactManuallyActivity
import co.valmera.app.ui.tutor.batchdetails.students.bau.AddStudentBottomSheetFragment
import co.valmera.app.utils.AppConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A tutor types in a student, or a student's parent, and the stub server stores them in the batch. */
@RunWith(RobolectricTestRunner::class)
class AddContactManuallyTest : TestSupport() {

    /**
     * Id of the MATHS7 batch as the server stored it; the first test compares it with the new
     * student's first batchIds entry.
     */
    private var batchId = 0L

    @Before
    fun setUp() {
        startServer()
        signIn(201)
        // Must be set before any screen opens. The second test switches it to email and only then
        // opens a new screen, whose mobile field is hidden.
        setContactChannel(AppConstants.ContactChannel.MOBILE.value)
        batchId = batch("MATHS7", "Maths 7").get("id").asLong
    }

    /**
     * Stores organization details as JSON, with country 91, a mobile pattern of ten digits
     * starting 6 to 9, and the channel interpolated as saveUserInfoType. With this pattern
     * 9876543210 passes, while 5876543210 fails on its first digit.
     */
    private fun setContactChannel(channel: Int) = app.dataManager.setOrganizationDetailsJson(
        """{"countryISO":"91","mobileRegex":"^[6-9][0-9]{9}$","saveUserInfoType":$channel}""")

    /**
     * setup() runs the activity through create, start and resume, so it is live when returned.
     * studentId is added only when given, which the parent flow needs.
     */
    private fun open(addType: Int, studentId: Int? = null): AddContactManuallyActivity {
        val intent = Intent(app, AddContactManuallyActivity::class.java)
            .putExtra("PARAM_BATCH_CODE", "MATHS7").putExtra("param_add_type", addType)
        studentId?.let { intent.putExtra("param_student_id", it) }
        return Robolectric.buildActivity(AddContactManuallyActivity::class.java, intent).setup().get()
    }

    /**
     * Sets all three fields on every call, so a call with defaults clears any mobile or email
     * typed earlier on the same screen.
     */
    private fun AddContactManuallyActivity.fill(name: String, mobile: String = "", email: String = "") {
        findViewById<EditText>(R.id.et_name).setText(name)
        findViewById<EditText>(R.id.et_mobile).setText(mobile)
        findViewById<EditText>(R.id.et_email).setText(email)
    }

    /**
     * Clicking the menu item posts work to the main looper. Idling runs it, so validation toasts
     * exist when done returns, while server replies may still come later, hence the waitFor calls
     * after it.
     */
    private fun AddContactManuallyActivity.done() {
        shadowOf(this).clickMenuItem(R.id.option_1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Null when no stored user has that mobile, which the parent-refusal test checks.
     */
    private fun userWithMobile(mobile: String) = server.userByPhone(mobile)

    @Test
    fun addsAStudentAndThenTheirParent() {
        val screen = open(4)
        screen.fill("Kiran Das", "9876543210")
        screen.done()
        // The screen finishes only after the server replies, so the assertions wait for that
        // rather than trusting done alone.
        waitFor { screen.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // Added students come back as parcelable StudentBaseModel under param_added_students.
        val added = shadowOf(screen).resultIntent.getParcelableArrayListExtra<StudentBaseModel>("param_added_students")!!
        assertEquals(listOf("Kiran Das"), added.map { it.name })
        val student = userWithMobile("9876543210")!!
        assertEquals("STUDENT", student.get("role").asString)
        assertEquals(batchId, student.getAsJsonArray("batchIds")[0].asLong)

        // Add type 5 with the new student's id opens the parent flow for that student.
        val parentScreen = open(5, student.get("id").asInt)
        assertEquals("Add parent", parentScreen.supportActionBar!!.title)
        parentScreen.fill("Lata Das", "8123456789")
        parentScreen.done()
        waitFor { parentScreen.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(parentScreen).resultCode)
        val parent = userWithMobile("8123456789")!!
        assertEquals("PARENT", parent.get("role").asString)
        // The student's record, read fresh from the store, lists the new parent's id first in
        // parentIds, linking the two.
        assertEquals(parent.get("id"), server.store.get("users", student.get("id").asLong).getAsJsonArray("parentIds")[0])
    }

    @Test
    fun checksTheFieldsInOrderBeforeSending() {
        val screen = open(4)
        // Reuses the one screen: each call refills every field, submits and returns whatever toast
        // came last.
        fun messageFor(name: String, mobile: String = "", email: String = ""): String? {
            screen.fill(name, mobile, email)
            screen.done()
            return ShadowToast.getTextOfLatestToast()
        }
        // The order of these cases pins the order of the checks. An empty name is reported even
        // with a valid mobile, and a missing mobile is reported before a short name. The pattern
        // is checked only once the name is long enough, e.g. Kiran with 5876543210.
        assertEquals("Name cannot be empty", messageFor("", "9876543210"))
        assertEquals("Mobile number is mandatory", messageFor("Kiran"))
        assertEquals("Name should be at least 3 characters", messageFor("Ki", "9876543210"))
        assertEquals("Enter a valid mobile number", messageFor("Kiran", "5876543210"))
        // None of the refused submissions closed the screen.
        assertFalse(screen.isFinishing)

        setContactChannel(AppConstants.ContactChannel.EMAIL.value)
        val emailScreen = open(4)
        assertFalse(emailScreen.findViewById<View>(R.id.mobile_layout).isShown)
        emailScreen.fill("Kiran", email = "")
        emailScreen.done()
        assertEquals("Email is mandatory", ShadowToast.getTextOfLatestToast())
        emailScreen.fill("Kiran", email = "kiran@")
        emailScreen.done()
        assertEquals("Enter a valid email id", ShadowToast.getTextOfLatestToast())
        // No user whose name starts with Kiran was stored by any of these attempts.
        assertTrue(server.store.find("users") { it.get("name").asString.startsWith("Kiran") }.isEmpty())
    }

    @Test
    fun aContactAlreadyInTheBatchIsReportedOnTheErrorSheet() {
        val first = open(4)
        first.fill("Kiran Das", "9876543210")
        first.done()
        waitFor { first.isFinishing }

        val again = open(4)
        again.fill("Kiran Das", "9876543210")
        again.done()
        val tag = AddStudentBottomSheetFragment::class.java.name
        // A duplicate is reported on AddStudentBottomSheetFragment, found by its class name used
        // as tag, instead of finishing the screen.
        waitFor { again.supportFragmentManager.findFragmentByTag(tag) != null }

        assertNotNull(again.supportFragmentManager.findFragmentByTag(tag))
        assertFalse(again.isFinishing)
        // The server still holds exactly one user with that mobile.
        assertEquals(1, server.store.find("users") { it.get("mobile").asString == "9876543210" }.size)
    }

    @Test
    fun aParentNeedsAStudentOfTheBatch() {
        // Student 202 was never put in MATHS7 by setUp; the server's refusal arrives as a toast.
        val screen = open(5, 202)
        screen.fill("Lata Das", "8123456789")
        screen.done()
        waitFor { ShadowToast.getTextOfLatestToast() == "Student is not in this batch" }

        assertEquals("Student is not in this batch", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        // No parent user was created.
        assertEquals(null, userWithMobile("8123456789"))
    }

    @Test
    fun withoutABatchCodeTheScreenCloses() {
        // With no PARAM_BATCH_CODE extra, the screen shows an Error toast and is already finishing
        // by the end of setup.
        val screen = Robolectric.buildActivity(AddContactManuallyActivity::class.java,
            Intent(app, AddContactManuallyActivity::class.java).putExtra("param_add_type", 4)).setup().get()
        assertTrue(screen.isFinishing)
        assertEquals("Error", ShadowToast.getTextOfLatestToast())
    }
}
