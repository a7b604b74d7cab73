/*
 * Robolectric tests of the path from the launcher (`KSplashActivity`) through the login landing,
 * the login sheet and its OTP, the role screen, onboarding and the sign-up forms to each role's
 * home. The private helpers chain these screens. `next` builds an activity and returns the intent
 * it starts. `verifyFromTheSheet` drives the sheet up to submitting the OTP, and
 * `signInFromTheLauncher` and `roleScreen` build on it. `assertEachTabOnce` compares a home's
 * bottom items and pages with the server's tabs for a role. Every step builds the next activity
 * from the intent the previous one started, so extras pass along as the app sets them.
 */
package co.valmera.app.start

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.ui.base.BaseHomeActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.chatV2.FeedbackActivity
import co.valmera.app.ui.common.chatV2.options.CategoryActivity
import co.valmera.app.ui.common.freeresources.FreeResourcesActivity
import co.valmera.app.ui.common.loginV2.LoginBottomSheetActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.loginV2.LoginViewModel
import co.valmera.app.ui.common.loginV2.OtpFragment
import co.valmera.app.ui.common.registrationtutor.AfterTutorSignupActivity
import co.valmera.app.ui.common.signup.SignUpActivityV2
import co.valmera.app.ui.common.signup.onboarding.RevampOnBoardingActivity
import co.valmera.app.ui.common.signupType.SignUpTypeActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.parent.home.ParentHomeActivity
import co.valmera.app.ui.student.freematerial.AfterSignupFragment
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import co.valmera.app.utils.DateUtils2
import com.google.android.material.bottomnavigation.BottomNavigationView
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest : TestSupport() {

    @Before
    fun setUp() = startServer()

    /** Starts [intent]'s activity and waits until it starts the next screen, which is returned. */
    private fun <T : Activity> next(type: Class<T>, intent: Intent? = null): Pair<T, Intent> {
        // A null `intent` lets Robolectric build the activity with a default intent.
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // The splash may wait a few seconds (a GIF logo) before it moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        var started: Intent? = null
        // `nextStartedActivity` removes the intent it returns, so `started` keeps the first
        // non-null one and later polls cannot overwrite it.
        waitFor { started = started ?: shadowOf(app).nextStartedActivity; started != null }
        return activity to started!!
    }

    @Test
    fun aNewUserReachesTheLoginLanding() {
        val (_, started) = next(KSplashActivity::class.java)
        assertEquals(LoginLandingActivity::class.java.name, started.component?.className)
    }

    /**
     * From the launcher to the login sheet, where the number gets its OTP from the server, which is typed ([wrong]: another).
     * [turned]: the sheet is recreated first and still refuses a number outside the organisation's pattern.
     */
    private fun verifyFromTheSheet(mobile: String, wrong: Boolean = false, turned: Boolean = false): LoginBottomSheetActivity {
        val (_, landing) = next(KSplashActivity::class.java)
        val landingActivity = Robolectric.buildActivity(LoginLandingActivity::class.java, landing).setup().get()
        landingActivity.findViewById<View>(R.id.v_input_container).performClick()
        // `controller` is a `var` because `recreate()` returns the controller to use afterwards.
        var controller = Robolectric.buildActivity(LoginBottomSheetActivity::class.java, startedScreen(LoginBottomSheetActivity::class.java)).setup()
        waitFor { controller.get().findViewById<EditText>(R.id.et_credential) != null }
        // Recreating before typing checks that the sheet works after a configuration change.
        if (turned) controller = controller.recreate()
        val sheet = controller.get()
        if (turned) {
            sheet.findViewById<EditText>(R.id.et_credential).setText("5000000000")
            sheet.findViewById<View>(R.id.btn_continue).performClick()
            // "5000000000" falls outside the organisation's number pattern, so the error text must
            // show and no OTP is requested.
            assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.tv_error).visibility)
        }
        sheet.findViewById<EditText>(R.id.et_credential).setText(mobile)
        // The OTP page shows before the app has the server's answer, whose session the verification sends: wait for that.
        sheet.findViewById<View>(R.id.btn_continue).performClick()
        // `ViewModelProvider(it)` gets the fragment's own `LoginViewModel`. Its response reaching
        // `SUCCESS` means the OTP session has come back.
        waitFor { sheet.supportFragmentManager.fragments.filterIsInstance<OtpFragment>()
            .any { ViewModelProvider(it)[LoginViewModel::class.java].responseLiveData().value?.status == ResourceStatus.SUCCESS } }
        val otp = server.otpFor(mobile)!!
        // A wrong OTP must differ from the real one: if the real OTP is "0000", "1111" is typed,
        // otherwise "0000".
        sheet.findViewById<EditText>(R.id.otp_et).setText(if (!wrong) otp else if (otp == "0000") "1111" else "0000")
        sheet.findViewById<View>(R.id.ll_verify_otp).performClick()
        return sheet
    }

    /** Signed in, the app starts again from its launcher, which takes the user to their home. */
    private fun signInFromTheLauncher(mobile: String): Activity {
        verifyFromTheSheet(mobile)
        waitFor { app.dataManager.isLoggedIn() }
        // After login, the app starts again from the splash screen.
        assertNotNull(startedScreen(KSplashActivity::class.java))
        return homeFromTheLauncher()
    }

    /** The home's bottom items and pages: each of the server's tabs for the role once, also after later answers. */
    private fun assertEachTabOnce(home: Activity, role: String) {
        val pager = home.findViewById<ViewPager>(R.id.view_pager_home)
        waitFor { (pager.adapter?.count ?: 0) > 0 && (home as BaseHomeActivity).viewModel.getOrgDetailsLiveData().value?.isSuccess == true }
        // Tabs without `roles` apply to every role, and others only to the listed roles. Names
        // keep the server's order.
        val served = server.store.get("organisations", 101).getAsJsonArray("tabs").map { it.asJsonObject }
            .filter { !it.has("roles") || it.getAsJsonArray("roles").any { r -> r.asString == role } }.map { it.get("name").asString }
        val menu = home.findViewById<BottomNavigationView>(R.id.bottom_view).menu
        // Only the first five served tabs are expected. For example, seven served tabs give five
        // menu items and five pages.
        assertEquals(served.take(5), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        assertEquals(served.take(5).size, pager.adapter!!.count)
    }

    @Test
    fun aSeededTutorSignsInWithTheOtpAndLandsOnTheTutorHomeWithEachTabOnce() {
        val home = signInFromTheLauncher("9000000001")
        assertTrue(home is HomeActivity)
        assertEachTabOnce(home, "TUTOR")
    }

    @Test
    fun theLoginSheetRecreatedKeepsTheNumberPatternAndSignsInFromTheShownPages() {
        verifyFromTheSheet("9000000001", turned = true)
        waitFor { app.dataManager.isLoggedIn() }
    }

    @Test
    fun aSeededStudentSignsInWithTheOtpAndLandsOnTheStudentHomeWithEachTabOnce() {
        val home = signInFromTheLauncher("9000000002")
        assertTrue(home is StudentHomeActivity)
        assertEachTabOnce(home, "STUDENT")
    }

    @Test
    fun aSeededParentSignsInAndHisHomeShowsHisNameAndTheBell() {
        val home = signInFromTheLauncher("9000000003")
        assertTrue(home is ParentHomeActivity)
        waitFor { home.findViewById<View>(R.id.iv_notification).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.iv_notification).visibility)
        waitFor { home.findViewById<TextView>(R.id.tv_user_name).text.isNotEmpty() }
        assertEquals("Meena Kumar", home.findViewById<TextView>(R.id.tv_user_name).text.toString())
        assertEachTabOnce(home, "PARENT")
    }

    @Test
    fun aSignedInUsersLandingOpensTheHomeWithoutTheNumberPicker() {
        signIn(202)
        val (_, landing) = next(KSplashActivity::class.java)
        Robolectric.buildActivity(LoginLandingActivity::class.java, landing).setup()
        // The sequence drains every started intent until null. Exactly one, the student home,
        // means the landing skipped the number picker.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertEquals(listOf(StudentHomeActivity::class.java.name), started.map { it.component?.className })
    }

    @Test
    fun aGuestExploresFromTheLandingWhereTheOrganisationAllowsIt() {
        orgSetting("guestLoginEnabled", 1)
        // A device id is set because the guest login is checked with one.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val (_, landing) = next(KSplashActivity::class.java)
        val screen = Robolectric.buildActivity(LoginLandingActivity::class.java, landing).setup().get()
        val guest = screen.findViewById<View>(R.id.explore_as_guest)
        // The button shows and gets its listener only once the organisation's settings have come.
        waitFor { guest.isShown && guest.hasOnClickListeners() }
        // Clearing the started intents ensures `startedScreen` below sees the one the guest click
        // starts.
        shadowOf(app).clearNextStartedActivities()
        guest.performClick()
        assertNotNull(startedScreen(HomeActivity::class.java))
        assertTrue(app.dataManager.isGuestLoggedIn())
    }

    /** The sheet's OTP for a number with no account leads to the role screen, which goes on with [role]'s tile. */
    private fun roleScreen(mobile: String, role: Int): Intent {
        verifyFromTheSheet(mobile)
        val type = Robolectric.buildActivity(SignUpTypeActivity::class.java, startedScreen(SignUpTypeActivity::class.java)).setup().get()
        // `role` is the view id of the tile to tap, for example `R.id.rl_student`.
        type.findViewById<View>(role).performClick()
        type.findViewById<View>(R.id.btn_next).performClick()
        // The onboarding pages are skipped to the last, which gets started.
        val onboarding = Robolectric.buildActivity(RevampOnBoardingActivity::class.java, startedScreen(RevampOnBoardingActivity::class.java)).setup().get()
        onboarding.findViewById<View>(R.id.btn_skip).performClick()
        onboarding.findViewById<View>(R.id.btn_get_started).performClick()
        val forms = setOf(AfterTutorSignupActivity::class.java.name, SignUpActivityV2::class.java.name)
        // This drains started intents up to the first sign-up form. `first` throws if neither form
        // was started.
        return generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className in forms }
    }

    /** The sign-up form: the "I am a parent" toggle shows for a student; a name and e-mail sign the number up. */
    private fun signUpForm(form: Intent, name: String, parentToggle: Int): Activity {
        assertEquals(SignUpActivityV2::class.java.name, form.component?.className)
        val signUp = Robolectric.buildActivity(SignUpActivityV2::class.java, form).setup().get()
        // `parentToggle` is the expected visibility: `View.VISIBLE` for a student and `View.GONE`
        // for a parent.
        assertEquals(parentToggle, signUp.findViewById<View>(R.id.group_parent_login_option).visibility)
        signUp.findViewById<EditText>(R.id.et_name).setText(name)
        signUp.findViewById<EditText>(R.id.et_email).setText("new@valmera.test")
        signUp.findViewById<View>(R.id.btn_sign_up).performClick()
        return signUp
    }

    @Test
    fun aNewNumberSignsUpFromTheSheetAsAStudentWhoseHomeOffersTheCategoriesTheFreeMaterialAndTheFeedbackFormOnce() {
        // A wrong OTP for a new number is refused before any sign-up screen.
        verifyFromTheSheet("9123400011", wrong = true)
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.invalid_otp_try_again) }
        assertEquals(app.getString(R.string.invalid_otp_try_again), ShadowToast.getTextOfLatestToast())
        // A refused OTP must not start the role screen.
        assertFalse(startedYet(SignUpTypeActivity::class.java))

        signUpForm(roleScreen("9123400011", R.id.rl_student), "Kiran Das", View.VISIBLE)
        val home = Robolectric.buildActivity(StudentHomeActivity::class.java, startedScreen(StudentHomeActivity::class.java)).setup().get()
        // The home fetches the new user's details itself; its drawer shows his name once they come.
        val name = home.findViewById<TextView>(R.id.tv_user_name)
        waitFor { name.text.isNotEmpty() }
        assertEquals("Kiran Das", name.text.toString())
        val user = server.userByPhone("9123400011")!!
        // The sign-up stored the STUDENT role and the "+91" extension.
        assertEquals(listOf("STUDENT", "+91"), listOf(user.get("role").asString, user.get("countryExt").asString))
        val offered = listOf(CategoryActivity::class.java.name, FeedbackActivity::class.java.name, FreeResourcesActivity::class.java.name)
        val opened = mutableSetOf<String?>()
        // The free-material pop-up's button opens the free material.
        waitFor { (home.supportFragmentManager.findFragmentByTag("AfterSignupFragment") as? AfterSignupFragment)?.binding != null }
        (home.supportFragmentManager.findFragmentByTag("AfterSignupFragment") as AfterSignupFragment).binding.freeResourcesButton.performClick()
        waitFor {
            // Each poll drains the started intents into `opened`, so the screens can arrive in any
            // order.
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { opened += it.component?.className }
            opened.containsAll(offered)
        }
        assertTrue(opened.containsAll(offered))
        // Each is offered once.
        Robolectric.buildActivity(StudentHomeActivity::class.java).setup()
        assertFalse(startedYet(CategoryActivity::class.java))
    }

    @Test
    fun aNewNumberSignsUpFromTheSheetAsAParent() {
        signUpForm(roleScreen("9123400012", R.id.rl_parent), "Lata Das", View.GONE)
        // A new parent goes on through the landing to the parent home.
        Robolectric.buildActivity(LoginLandingActivity::class.java, startedScreen(LoginLandingActivity::class.java)).setup()
        assertNotNull(startedScreen(ParentHomeActivity::class.java))
        assertEquals("PARENT", server.userByPhone("9123400012")!!.get("role").asString)
    }

    @Test
    fun aNewTutorSignsUpFromTheSheetBooksHisAppointmentAndSignsInToTheTutorHome() {
        val details = Robolectric.buildActivity(AfterTutorSignupActivity::class.java, roleScreen("9123400013", R.id.rl_tutor)).setup().get()
        // The first submit runs with no name entered. The next submit, with a name but no date,
        // must show the date toast.
        details.findViewById<View>(R.id.btn_submit).performClick()
        details.findViewById<EditText>(R.id.et_name).setText("Vikram Sen")
        // Without a date the appointment is not asked for.
        details.findViewById<View>(R.id.btn_submit).performClick()
        assertEquals(app.getString(R.string.select_appointment_date), ShadowToast.getTextOfLatestToast())
        details.findViewById<View>(R.id.tv_date).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(2030, 0, 15)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        details.findViewById<View>(R.id.btn_submit).performClick()
        // Booking asks for confirmation before it is sent.
        confirm(details.supportFragmentManager)
        assertNotNull(startedScreen(LoginLandingActivity::class.java))
        // A new tutor is sent back to the landing screen signed out and must sign in again, as
        // done below.
        assertFalse(app.dataManager.isLoggedIn())
        val tutor = server.userByPhone("9123400013")!!
        // The stored extension is "+" followed by the calling code `DateUtils2` gives for the app.
        assertEquals(listOf("Vikram Sen", "+" + DateUtils2.getCountryCallingCode(app)), listOf(tutor.get("name").asString, tutor.get("countryExt").asString))

        assertTrue(signInFromTheLauncher("9123400013") is HomeActivity)
    }
}
