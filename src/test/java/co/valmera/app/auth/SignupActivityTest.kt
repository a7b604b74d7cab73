/*
 * Runs SignupActivity against the stub server. form requests a real OTP session through the data
 * manager, then opens the form with that session and either the issued code or a different one. A
 * correct code registers the user on the server and signs the app in. A wrong code sends the user
 * back to OtpActivity and leaves both the server and the app unchanged.
 */
package co.valmera.app.auth

import android.content.Intent
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.ui.common.otp.OtpActivity
import co.valmera.app.ui.common.signup.SignupActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import com.google.gson.JsonObject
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

@RunWith(RobolectricTestRunner::class)
class SignupActivityTest : TestSupport() {

    @Before
    fun setUp() = startServer()

    /** The form as its caller opens it for [mobile] and a user of [type], with the server's OTP session ([wrong]: another OTP). */
    private fun form(mobile: String, type: Int, wrong: Boolean = false): SignupActivity {
        // The OTP is generated directly through the data manager with orgId 101, blocking until
        // the session id returns, so the server holds a code for this number.
        val body = JsonObject().apply { addProperty("mobile", mobile); addProperty("orgId", 101) }
        val session = app.dataManager.generateOtp(body).blockingGet().data.sessionId
        val otp = server.otpFor(mobile)!!
        // The wrong code always differs from the issued one: 0000 normally, or 1111 when the
        // server happened to issue 0000.
        val intent = Intent(app, SignupActivity::class.java)
            .putExtra("param_mobile_number_or_email", mobile)
            .putExtra("param_details", UserBaseModel().apply { setType(type) })
            .putExtra("param_otp_token", if (!wrong) otp else if (otp == "0000") "1111" else "0000")
            .putExtra("param_country_code", "IN")
            .putExtra("param_session_id", session)
        return Robolectric.buildActivity(SignupActivity::class.java, intent).setup().get()
    }

    @Test
    fun theRightOtpSignsTheStudentUpAndOpensHisHome() {
        // Type 1 leads to the student home. It is stored as the app's user type, and it gives the
        // server-side user the STUDENT role.
        val screen = form("9123456781", 1)
        screen.binding.etName.setText("Kiran Das")
        screen.binding.etEmail.setText("kiran@valmera.test")
        screen.binding.btnSubmit.performClick()
        assertNotNull(startedScreen(StudentHomeActivity::class.java))

        val user = server.userByPhone("9123456781")!!
        assertEquals("STUDENT", user.get("role").asString)
        assertTrue(app.dataManager.isLoggedIn())
        assertEquals(1, app.dataManager.getUserType())
        assertEquals(user.get("id").asInt, app.dataManager.getUserId())
        assertNotNull(app.dataManager.getAccessToken())
    }

    @Test
    fun aWrongOtpAsksForTheOtpAgainAndRegistersNobody() {
        val screen = form("9123456782", 2, wrong = true)
        screen.binding.etName.setText("Lata Das")
        // A malformed e-mail is not sent.
        screen.binding.etEmail.setText("lata@")
        screen.binding.btnSubmit.performClick()
        // The malformed address is caught on the field before any request, so the wrong OTP only
        // comes into play on the second submit.
        assertEquals(app.getString(R.string.enter_valid_email_id), screen.binding.etEmail.error.toString())

        screen.binding.etEmail.setText("lata@valmera.test")
        screen.binding.btnSubmit.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.invalid_otp_try_again) }
        assertEquals(app.getString(R.string.invalid_otp_try_again), ShadowToast.getTextOfLatestToast())
        // After the invalid-OTP toast, the form starts OtpActivity for a result to obtain a fresh
        // code.
        assertEquals(OtpActivity::class.java.name, shadowOf(screen).nextStartedActivityForResult.intent.component?.className)
        assertEquals(null, server.userByPhone("9123456782"))
        assertFalse(app.dataManager.isLoggedIn())
    }
}
