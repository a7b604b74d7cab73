/*
 * Runs the profile edit flow end to end against the stub server: the profile screen is opened for
 * a user, a section's edit button launches the edit screen, fields in its list are filled, and the
 * save menu item sends the change. Changing the signed-in user's own details goes through OTP
 * checks whose codes are read back from EditProfileRoutes, and the edit screen's result is then
 * fed back to the profile so it refreshes. setUp must start the server and sign in before any
 * screen is built, and edit() keeps the controller in editing so a test can recreate the screen
 * later.
 */
package co.valmera.app.profiles

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.ui.common.edituserprofile.EditUserProfile
import co.valmera.app.ui.common.edituserprofile.bottomsheets.OtpVerifyBottomSheet
import co.valmera.app.ui.common.userprofile.UserProfileActivity
import co.valmera.stub.EditProfileRoutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A profile section edited from the profile's Info tab and saved against the stub server, with its checks and OTPs. */
@RunWith(RobolectricTestRunner::class)
class EditProfileTest : TestSupport() {

    @Before
    fun setUp() {
        startServer()
        signIn(201)
        // What the tutor's sign-in stores: an Indian organisation and the tutor's own contact details.
        app.dataManager.setOrganizationDetailsJson("{\"isInternational\":0}")
        app.dataManager.setUserMobile("9000000001")
        app.dataManager.setUserEmail("asha@valmera.test")
    }

    private fun openProfile(userId: String): UserProfileActivity {
        val screen = Robolectric.buildActivity(UserProfileActivity::class.java, UserProfileActivity.createIntent(app, userId)).setup().get()
        // Loading is asynchronous; a non-empty name means the profile has arrived and its sections
        // are laid out.
        waitFor { screen.binding.tvName.text.isNotEmpty() }
        return screen
    }

    /**
     * Sections are the children of ll_sections in display order, so index 0 is the first section
     * and 1 the second.
     */
    private fun section(profile: Activity, index: Int): View = profile.findViewById<ViewGroup>(R.id.ll_sections).getChildAt(index)

    /**
     * Set by each call to edit(), so a test can recreate the edit screen as a configuration change
     * would.
     */
    private lateinit var editing: ActivityController<EditUserProfile>

    /** Opens the section's edit screen as its edit button does. */
    private fun edit(profile: Activity, index: Int): Pair<EditUserProfile, Intent> {
        section(profile, index).findViewById<View>(R.id.btn_edit_section).performClick()
        // The intent is peeked, not consumed, and reused both to build the edit screen and, later,
        // to route its result back to the profile.
        val started = shadowOf(profile).peekNextStartedActivityForResult().intent
        editing = Robolectric.buildActivity(EditUserProfile::class.java, started).setup()
        val screen = editing.get()
        idle()
        return screen to started
    }

    /**
     * Each field is the et_value of the list row at that position, such as 0 for the name and 1
     * for the email in the first section.
     */
    private fun field(screen: Activity, position: Int): EditText = screen.findViewById<RecyclerView>(R.id.recycler_view)
        .row(position).findViewById(R.id.et_value)

    private fun save(screen: Activity) {
        // option_1 is the edit screen's save action; idling lets its validation toast or request
        // begin.
        shadowOf(screen).clickMenuItem(R.id.option_1)
        idle()
    }

    private fun enterOtp(screen: EditUserProfile, otp: String) {
        idle()
        // Found by tag, so the sheet must already be shown; the idle() above lets its fragment
        // commit.
        val sheet = screen.supportFragmentManager.findFragmentByTag("OtpVerifyBottomSheet") as OtpVerifyBottomSheet
        sheet.requireView().findViewById<EditText>(R.id.et_otp).setText(otp)
        sheet.requireView().findViewById<View>(R.id.btn_verify).performClick()
    }

    @Test
    fun tutorChangesOwnNameAndEmailThroughBothOtpsAndTheProfileShowsThem() {
        val profile = openProfile("201")
        val (screen, started) = edit(profile, 0)
        field(screen, 0).setText("Asha Rao Menon")
        field(screen, 1).setText("asha.menon@valmera.test")
        save(screen)

        // Waits until the stub has issued the first code for user 201, keyed with null, before
        // reading it.
        waitFor { EditProfileRoutes.otpFor(201, null) != null }
        enterOtp(screen, EditProfileRoutes.otpFor(201, null))
        // A message dialog comes between the two codes, and its primary button moves on to the
        // second check.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btn_primary) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_primary).performClick()
        // The second code is keyed by the new email address.
        enterOtp(screen, EditProfileRoutes.otpFor(201, "asha.menon@valmera.test"))
        waitFor { screen.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val user = server.store.get("users", 201)
        assertEquals("Asha Rao Menon", user.get("name").asString)
        assertEquals("asha.menon@valmera.test", user.get("email").asString)
        // Delivers the edit screen's result through the original request intent, as the system
        // would, so the profile reloads and shows the new values.
        shadowOf(profile).receiveResult(started, Activity.RESULT_OK, shadowOf(screen).resultIntent)
        idle()
        assertEquals("Asha Rao Menon", profile.binding.tvName.text.toString())
        assertTrue(section(profile, 0).findViewById<TextView>(R.id.tv_section_fields).text.contains("asha.menon@valmera.test"))
    }

    @Test
    fun tutorSavesStudentsBankDetailsOnceTheIfscMatches() {
        val profile = openProfile("202")
        val (screen, _) = edit(profile, 1)
        field(screen, 0).setText("Ravi Kumar")
        field(screen, 1).setText("123456789012")
        field(screen, 2).setText("SBIN123")
        save(screen)
        // A short IFSC code is turned away with the invalid-text toast, and the screen stays open.
        assertEquals(screen.getString(R.string.invalid_text, "IFSC code"), ShadowToast.getTextOfLatestToast())

        field(screen, 2).setText("SBIN0001234")
        save(screen)
        // A valid save first asks for confirmation; its primary button sends the change.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_primary).performClick()
        waitFor { screen.isFinishing }
        // Bank details sit under the user's profile object, with the keys ifsc_Code and
        // account_number spelled as written.
        val bank = server.store.get("users", 202).getAsJsonObject("profile")
        assertEquals("SBIN0001234", bank.get("ifsc_Code").asString)
        assertEquals("123456789012", bank.get("account_number").asString)
    }

    @Test
    fun emptyNameAndWrongOtpStopTheSave() {
        val (screen, _) = edit(openProfile("201"), 0)
        // A single space counts as an empty name, so the mandatory-name toast shows.
        field(screen, 0).setText(" ")
        save(screen)
        assertEquals(screen.getString(R.string.sub_section_name_mandatory, "Name"), ShadowToast.getTextOfLatestToast())

        field(screen, 0).setText("Asha Rao")
        field(screen, 1).setText("asha.new@valmera.test")
        save(screen)
        waitFor { EditProfileRoutes.otpFor(201, null) != null }
        // Picks a code sure to differ from the issued one: 2222 when the real code is 1111,
        // otherwise 1111.
        enterOtp(screen, if (EditProfileRoutes.otpFor(201, null) == "1111") "2222" else "1111")
        waitFor { ShadowToast.getTextOfLatestToast() == "Invalid OTP" }
        assertFalse(screen.isFinishing)
        // The server still holds the old email, so a rejected code saves nothing.
        assertEquals("asha@valmera.test", server.store.get("users", 201).get("email").asString)

        // Turned while the OTP sheet shows, the screen comes back without it.
        val turned = editing.recreate().get()
        idle()
        assertEquals(null, turned.supportFragmentManager.findFragmentByTag("OtpVerifyBottomSheet"))
    }
}
