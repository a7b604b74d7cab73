/*
 * Drives OtpActivity against the stub server that is started before each test. The screen asks the
 * backend for an OTP for the number in its extra. It offers resend and call only after a
 * countdown. On a valid entry it finishes with the typed OTP and its session id. The tests read
 * the issued code with otpFor and check it back with checkOtp, so the result is compared with what
 * the backend accepts. Integer extras passed to open switch optional features off.
 */
package co.valmera.app.auth

import co.valmera.app.TestSupport
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import co.valmera.app.ui.common.otp.OtpActivity
import co.valmera.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The legacy OTP screen against the stub server: it asks for an OTP and hands the one the user types back. */
@RunWith(RobolectricTestRunner::class)
class OtpActivityTest : TestSupport() {

    private val phone = "9000000002"

    @Before
    fun setUp() {
        startServer()
    }

    /**
     * Every screen gets the same number, and each pair becomes an Int extra; the tests pass 0 to
     * turn call retry or manual entry off.
     */
    private fun open(vararg extras: Pair<String, Int>): OtpActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), OtpActivity::class.java)
            .putExtra("param_mobile_number_or_email", phone)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(OtpActivity::class.java, intent).setup().get()
    }

    /**
     * Types the code, taps verify and drains the main looper, so the result or toast is in place
     * before the caller checks it.
     */
    private fun OtpActivity.enter(otp: String) {
        binding.otpInput.setText(otp)
        binding.verifyButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun requestsAnOtpAndReturnsTheTypedOneWithItsSession() {
        val screen = open("param_is_retry_via_call_enabled" to 0)
        waitFor { ShadowToast.getTextOfLatestToast() == "OTP sent to your mobile number" }
        assertEquals("OTP sent to your mobile number", ShadowToast.getTextOfLatestToast())
        assertEquals("+91 9000000002", screen.binding.contactText.text.toString())
        // With call retry set to 0, the call button stays hidden from the start.
        assertEquals(View.GONE, screen.binding.callButton.visibility)
        val otp = server.otpFor(phone)!!

        screen.enter(otp)

        assertTrue(screen.isFinishing)
        val result = shadowOf(screen).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(otp, result.getStringExtra("param_otp_token"))
        assertNotEquals(0L, result.getLongExtra("param_session_id", 0))
        // The OTP handed back is the one the backend accepts for this number.
        assertTrue(server.checkOtp(phone, result.getStringExtra("param_otp_token"), false))
    }

    @Test
    fun afterTheCountdownResendGetsANewOtpAndSession() {
        val screen = open()
        // sessionId stays 0 until the OTP request has answered, so waiting on it means the server
        // has issued a code before otpFor is read.
        waitFor { screen.sessionId != 0L }
        val first = server.otpFor(phone)
        val firstSession = screen.sessionId
        assertEquals(View.GONE, screen.binding.mobileRetryLayout.visibility)

        // 31 seconds of looper time passes the resend countdown, after which the retry row and the
        // call button both show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals(View.VISIBLE, screen.binding.mobileRetryLayout.visibility)
        assertEquals(View.VISIBLE, screen.binding.callButton.visibility)

        screen.binding.resendButton.performClick()
        waitFor { screen.sessionId != firstSession }
        assertNotEquals(firstSession, screen.sessionId)
        assertEquals(View.GONE, screen.binding.mobileRetryLayout.visibility)
        val second = server.otpFor(phone)!!
        // The old code is expected to be refused only when the server actually issued a different
        // one.
        if (first != second) assertFalse(server.checkOtp(phone, first, false))
        screen.enter(second)
        assertEquals(second, shadowOf(screen).resultIntent.getStringExtra("param_otp_token"))
    }

    @Test
    fun onlyAFourCharacterOtpIsAcceptedAndOnlyWhenManualEntryIsAllowed() {
        val screen = open()
        waitFor { screen.sessionId != 0L }
        // Lengths 0, 2 and 5 all get the same toast and the screen stays open; only a
        // four-character code goes through.
        for (wrong in listOf("", "12", "12345")) {
            screen.enter(wrong)
            assertEquals("Please enter a valid 4-digit OTP", ShadowToast.getTextOfLatestToast())
            assertFalse(screen.isFinishing)
        }

        // With manual entry set to 0, even the code the server issued is refused.
        val locked = open("param_manual_otp" to 0)
        waitFor { locked.sessionId != 0L }
        locked.enter(server.otpFor(phone)!!)
        assertEquals("Manual entry of the OTP has been disabled by the app owner", ShadowToast.getTextOfLatestToast())
        assertFalse(locked.isFinishing)
    }

    @Test
    fun offlineShowsTheErrorAndAsksNothing() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the screen report no connection, and no OTP request reaches
        // the server.
        shadowOf(manager).setActiveNetworkInfo(null)
        open()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        assertNull(server.otpFor(phone))
    }

    @Test
    fun withoutAContactTheScreenClosesAtOnce() {
        // Without extras there is no contact, so the screen finishes during setup, though its
        // binding has already been inflated.
        val screen = Robolectric.buildActivity(OtpActivity::class.java).setup().get()
        assertTrue(screen.isFinishing)
        assertNotNull(screen.binding)
    }
}
