/*
 * Drives the contact picker in multi-select mode against a fake address book and checks what it
 * hands back. Each test registers a Contacts provider holding only its own rows, starts the
 * picker, ticks every row and presses submit. setUp must run first: it grants the contacts
 * permission and stores the organisation's country details, which the expected national numbers
 * depend on. One test reads the returned parcelable list; the other checks the toast naming a
 * rejected number and that the screen stays open.
 */
package co.valmera.app.batches

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.ui.common.pickcontact.PickContactActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast

/** The tutor picks contacts from the phone's address book; numbers come back as the organisation's national numbers. */
@RunWith(RobolectricTestRunner::class)
class PickContactTest : TestSupport() {

    /** The device's address book: name and number rows. */
    class Contacts(private val rows: List<Pair<String, String>>) : ContentProvider() {
        /**
         * Returning true marks the provider as loaded, so the shadow resolver can hand it queries.
         */
        override fun onCreate() = true
        /**
         * Every query gets the same two-column cursor with one row per pair, in the given order.
         * The uri, projection, selection and sort are ignored, so the rows reach the picker
         * unfiltered.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER))
                .apply { rows.forEach { addRow(arrayOf(it.first, it.second)) } }
        /**
         * The type and write methods are stubs returning null or zero; only query supplies data to
         * the test.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Before
    fun setUp() {
        // The permission is granted on the shadow application before any screen is built, so the
        // picker starts with it already in place.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // With these details the test expects "+91 98765-43211" to come back as the ten digits
        // 9876543211, and "(98765) 43210" as 9876543210.
        app.dataManager.setOrganizationDetailsJson("""{"countryISO":"91","countryCode":"IN"}""")
    }

    private fun pick(vararg rows: Pair<String, String>): PickContactActivity {
        // A new provider is registered on every call, so each test sees only the rows it passes
        // in.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, Contacts(rows.toList()))
        // With the multi-select extra set to true, each row is expected to be a CheckBox, which
        // the loop below casts to and clicks.
        val intent = Intent(app, PickContactActivity::class.java).putExtra("param_is_select_multi", true)
        val screen = Robolectric.buildActivity(PickContactActivity::class.java, intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // The rows are bound after setup, so no row is clicked until the adapter holds exactly as
        // many items as were given.
        waitFor { list.adapter?.itemCount == rows.size }
        (0 until rows.size).forEach { (list.row(it) as CheckBox).performClick() }
        screen.findViewById<View>(R.id.submit_button).performClick()
        // Running the looper lets the submit finish setting a result or showing a toast before the
        // caller inspects the screen.
        idle()
        return screen
    }

    @Test
    fun pickedContactsComeBackWithNationalNumbers() {
        // The two numbers differ in format: one has the country code and a dash, the other
        // brackets and a space.
        val screen = pick("Lata Iyer" to "+91 98765-43211", "Kiran Das" to "(98765) 43210")
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val picked = shadowOf(screen).resultIntent.getParcelableArrayListExtra<ContactModel>(PickContactActivity.PARAM_SELECTED_CONTACTS)!!
        // The results are sorted by name first, so the order in which the picker returns them is
        // not part of the check.
        assertEquals(listOf("Kiran Das" to "9876543210", "Lata Iyer" to "9876543211"), picked.map { it.name to it.mobile }.sortedBy { it.first })
    }

    @Test
    fun aNumberThatIsNoPhoneNumberIsNamedAndNotReturned() {
        val screen = pick("Old Landline" to "12345")
        // The toast counts the failures out of the total and lists each one as "n. name : number"
        // on its own line.
        assertEquals("1 of 1 contacts cannot be added:\n1. Old Landline : 12345\n", ShadowToast.getTextOfLatestToast())
        // A rejected pick leaves the picker open instead of finishing it with an empty result.
        assertFalse(screen.isFinishing)
    }
}
