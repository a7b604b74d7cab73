package co.valmera.app.start

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.ui.common.loginV2.LoginBottomSheetActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The app from its launcher: a new user reaches the login landing; a seeded tutor or student signs in with the OTP and lands on their home. */
@RunWith(RobolectricTestRunner::class)
class StartTest : TestSupport() {

    @Before
    fun setUp() = startServer()

    @After
    fun tearDown() = stopServer()

    /** Starts [intent]'s activity and waits until it starts the next screen, which is returned. */
    private fun <T : Activity> next(type: Class<T>, intent: Intent? = null): Pair<T, Intent> {
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // The splash may wait a few seconds (a GIF logo) before it moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        var started: Intent? = null
        waitFor { started = started ?: shadowOf(app).nextStartedActivity; started != null }
        return activity to started!!
    }

    @Test
    fun aNewUserReachesTheLoginLanding() {
        val (_, started) = next(KSplashActivity::class.java)
        assertEquals(LoginLandingActivity::class.java.name, started.component?.className)
    }

    private fun signInFromTheLauncher(mobile: String): String? {
        val (_, landing) = next(KSplashActivity::class.java)
        val landingActivity = Robolectric.buildActivity(LoginLandingActivity::class.java, landing).setup().get()
        landingActivity.findViewById<android.view.View>(R.id.v_input_container).performClick()
        var sheetIntent: Intent? = null
        waitFor { sheetIntent = shadowOf(app).nextStartedActivity; sheetIntent != null }
        assertEquals(LoginBottomSheetActivity::class.java.name, sheetIntent?.component?.className)
        val sheet = Robolectric.buildActivity(LoginBottomSheetActivity::class.java, sheetIntent).setup().get()
        waitFor { sheet.findViewById<EditText>(R.id.et_credential) != null }
        sheet.findViewById<EditText>(R.id.et_credential).setText(mobile)
        sheet.findViewById<android.view.View>(R.id.btn_continue).performClick()
        waitFor { server.otpFor(mobile) != null && sheet.findViewById<EditText>(R.id.otp_et)?.isShown == true }
        sheet.findViewById<EditText>(R.id.otp_et).setText(server.otpFor(mobile))
        sheet.findViewById<android.view.View>(R.id.ll_verify_otp).performClick()
        // Signed in, the app starts again from its launcher, which takes the user to their home.
        // (The last launcher start once signed in: screens before it may have started others.)
        var restart: Intent? = null
        waitFor {
            if (app.dataManager.isLoggedIn()) generateSequence { shadowOf(app).nextStartedActivity }
                .forEach { if (it.component?.className == KSplashActivity::class.java.name) restart = it }
            restart != null
        }
        assertNotNull(restart)
        val (_, landingAgain) = next(KSplashActivity::class.java, restart)
        var (_, home: Intent?) = next(LoginLandingActivity::class.java, landingAgain)
        // The launcher's own landing may come first in the queue; the home follows it.
        while (home?.component?.className == LoginLandingActivity::class.java.name) home = shadowOf(app).nextStartedActivity
        return home?.component?.className
    }

    @Test
    fun aSeededTutorSignsInWithTheOtpAndLandsOnTheTutorHome() {
        assertEquals(HomeActivity::class.java.name, signInFromTheLauncher("9000000001"))
    }

    @Test
    fun aSeededStudentSignsInWithTheOtpAndLandsOnTheStudentHome() {
        assertEquals(StudentHomeActivity::class.java.name, signInFromTheLauncher("9000000002"))
    }
}
