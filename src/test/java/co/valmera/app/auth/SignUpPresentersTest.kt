package co.valmera.app.auth

import co.valmera.app.TestSupport
import android.os.Looper
import co.valmera.app.ValmeraApplication
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.signup.SignupMvpView
import co.valmera.app.ui.common.signup.SignupPresenter
import co.valmera.app.ui.common.signupType.MvpView
import co.valmera.app.ui.common.signupType.SignUpTypePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import co.valmera.stub.StubServer
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The role screen's tutor sign-up and the legacy sign-up form's registration, through their presenters (the
 * screens themselves reach the splash and home screens, which are not in the build yet).
 */
@RunWith(RobolectricTestRunner::class)
class SignUpPresentersTest : TestSupport() {

    /** Stands in for SignUpTypeActivity and SignupActivity: a real BaseActivity with the callbacks counted. */
    class Screen : BaseActivity(), MvpView, SignupMvpView {
        var onboardingOpened = 0
        var signedUp = 0
        var otpReopened = 0
        override fun openOnboarding() { onboardingOpened++ }
        override fun getCountryCode(): Int = 91
        override fun onSignupSuccess() { signedUp++ }
        override fun reopenOtpScreen() { otpReopened++ }
    }

    private lateinit var screen: Screen
    private val dataManager get() = (RuntimeEnvironment.getApplication() as ValmeraApplication).dataManager

    @Before
    fun setUp() {
        startServer()
        screen = Robolectric.buildActivity(Screen::class.java).setup().get()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun tutorChoiceRecordsTheSignUpAndOpensOnboarding() {
        val presenter = SignUpTypePresenter<MvpView>(dataManager, SchedulerProvider(), CompositeDisposable())
        presenter.attachView(screen)
        presenter.signUp("9123456780", "", "")
        waitFor { screen.onboardingOpened > 0 }
        assertEquals(1, screen.onboardingOpened)
        val request = server.store.find("tutorSignups", null).single()
        assertEquals("9123456780", request.get("mobile").asString)
        assertEquals(91, request.get("countryCode").asInt)
        assertEquals(101, request.get("orgId").asInt)

        // Without a number the backend refuses it: its message is shown and onboarding stays closed.
        presenter.signUp("", "", "")
        waitFor { ShadowToast.getTextOfLatestToast() == "Mobile is required" }
        assertEquals("Mobile is required", ShadowToast.getTextOfLatestToast())
        assertEquals(1, screen.onboardingOpened)
    }

    private fun requestOtp(mobile: String): Long {
        val body = JsonObject().apply { addProperty("mobile", mobile); addProperty("orgId", 101) }
        return dataManager.generateOtp(body).blockingGet().data.sessionId
    }

    @Test
    fun signupWithTheRightOtpSignsTheStudentIn() {
        val session = requestOtp("9123456781")
        val presenter = SignupPresenter<SignupMvpView>(dataManager, SchedulerProvider(), CompositeDisposable())
        presenter.attachView(screen)
        presenter.signup(0, 1, "Kiran Das", "+91", "9123456781", "kiran@valmera.test",
            server.otpFor("9123456781"), "", session)
        waitFor { screen.signedUp > 0 }

        assertEquals(1, screen.signedUp)
        val user = server.userByPhone("9123456781")
        assertNotNull(user)
        assertEquals("STUDENT", user!!.get("role").asString)
        assertTrue(dataManager.isLoggedIn())
        assertEquals(1, dataManager.getUserType())
        assertEquals(user.get("id").asInt, dataManager.getUserId())
        assertTrue(presenter.isStudent())
        assertNotNull(dataManager.getAccessToken())
    }

    @Test
    fun aWrongOtpAsksForTheOtpAgainAndRegistersNobody() {
        val session = requestOtp("9123456782")
        val right = server.otpFor("9123456782")!!
        val presenter = SignupPresenter<SignupMvpView>(dataManager, SchedulerProvider(), CompositeDisposable())
        presenter.attachView(screen)
        presenter.signup(0, 2, "Lata Das", "+91", "9123456782", "", if (right == "0000") "1111" else "0000", null, session)
        waitFor { screen.otpReopened > 0 }

        assertEquals(1, screen.otpReopened)
        assertEquals("Invalid OTP, please try again", ShadowToast.getTextOfLatestToast())
        assertEquals(null, server.userByPhone("9123456782"))
        assertFalse(dataManager.isLoggedIn())
        assertTrue(presenter.isValidEmail("lata@valmera.test"))
        assertFalse(presenter.isValidEmail("lata@"))
    }
}
