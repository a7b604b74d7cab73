package co.valmera.app.start

import co.valmera.app.TestSupport
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceError
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.loginV2.LoginViewModel
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.disposables.CompositeDisposable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The OTP sign-in the login sheet runs: the server's OTP signs each seeded role in; a wrong one is refused. */
@RunWith(RobolectricTestRunner::class)
class SignInTest : TestSupport() {

    private lateinit var viewModel: LoginViewModel

    @Before
    fun setUp() {
        startServer()
        viewModel = LoginViewModel(app.dataManager, SchedulerProvider(), app, FirebaseMessaging.getInstance(), CompositeDisposable())
    }

    @After
    fun tearDown() = stopServer()

    private fun requestOtp(mobile: String): Resource<*> {
        viewModel.requestOtp(mobile, 0, false, "login", "login", "IN")
        waitFor { viewModel.responseLiveData().value?.status != ResourceStatus.LOADING }
        return viewModel.responseLiveData().value!!
    }

    private fun signIn(mobile: String, otp: String): Resource<*> {
        val result = viewModel.login(mobile, otp, 0, 1L)
        var last: Resource<*>? = null
        result.observeForever { last = it }
        waitFor { last?.status != ResourceStatus.LOADING }
        return last!!
    }

    @Test
    fun eachSeededRoleSignsInWithTheServersOtp() {
        for ((mobile, role) in listOf("9000000001" to AppConstants.UserRole.TUTOR, "9000000002" to AppConstants.UserRole.STUDENT,
                "9000000003" to AppConstants.UserRole.PARENT)) {
            assertEquals(ResourceStatus.SUCCESS, requestOtp(mobile).status)
            assertEquals(ResourceStatus.SUCCESS, signIn(mobile, server.otpFor(mobile)!!).status)
            assertTrue(app.dataManager.isLoggedIn())
            assertEquals(role.value, app.dataManager.getUserType())
            assertEquals(mobile, app.dataManager.getSavedUserPhone())
        }
        // The parent's linked child is the one selected.
        assertEquals(202, app.dataManager.getSelectedStudentId())
    }

    @Test
    fun aWrongOtpOrAnUnknownNumberIsRefused() {
        requestOtp("9000000001")
        val otp = server.otpFor("9000000001")!!
        val wrong = signIn("9000000001", if (otp == "0000") "1111" else "0000")
        assertEquals(ResourceStatus.ERROR, wrong.status)
        assertEquals(400, (wrong.error as ResourceError).exception!!.code)
        assertFalse(app.dataManager.isLoggedIn())
        // The right OTP still works after a wrong one.
        assertEquals(ResourceStatus.SUCCESS, signIn("9000000001", otp).status)

        requestOtp("9111111111")
        assertEquals(404, (signIn("9111111111", server.otpFor("9111111111")!!).error as ResourceError).exception!!.code)
    }
}
