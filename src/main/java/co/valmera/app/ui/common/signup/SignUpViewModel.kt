/*
 * Builds the sign-up request from the form's fields plus the guest token, device fingerprint and
 * configured organisation, posts it with signupUser, and reports the outcome through one LiveData
 * of Resource<SignUpAction>. Each call first posts loading, then either success with an action or
 * an error. On success the response is parsed into role-specific login details, which are saved
 * with the tokens before OPEN_HOME is posted.
 */
package co.valmera.app.ui.common.signup

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.ValmeraApplication
import co.valmera.app.config.ConfigProvider
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.login_signup_otp.ParentLoginDetails
import co.valmera.app.data.model.login_signup_otp.StudentLoginDetails
import co.valmera.app.data.model.login_signup_otp.TutorLoginDetails
import co.valmera.app.data.model.login_signup_otp.UserLoginDetails
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceError
import co.valmera.app.utils.ViewUtils
import co.valmera.app.utils.analytics.Analytics
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import com.truecaller.android.sdk.TrueProfile
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** What the sign-up form does once the server has answered. */
enum class SignUpAction { OPEN_OTP, OPEN_HOME }

/** The sign-up form: registers the user with the verified OTP and signs them in. */
class SignUpViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    /**
     * Mutable only here; observers get it read-only through signUpState().
     */
    private val signUpState = MutableLiveData<Resource<SignUpAction>>()

    fun signUpState(): LiveData<Resource<SignUpAction>> = signUpState

    fun getDataManager() = dataManager

    fun isValidEmail(email: String?) = ViewUtils.isValidEmail(email)

    fun isStudentLoggedIn() = isStudent()

    /** A parent (or guest) signed up here picks the child or role on the login landing. */
    fun shouldOpenLoginLanding() = !isStudent() && !isTutor()

    /**
     * Sends a funnel_event with all five fields, nulls included.
     */
    fun logFunnelEvent(eventId: Int, entityId: Int?, entityType: String?, value: String?, source: String?) =
        Analytics.trackEvent(
            "funnel_event",
            mapOf("eventId" to eventId, "entityId" to entityId, "entityType" to entityType, "value" to value, "source" to source),
            application
        )

    /**
     * Registers the user. Without an OTP for the mobile number the server refuses (400), and the form is asked to
     * verify it first (OPEN_OTP); a sign-up that goes through signs the user in (OPEN_HOME).
     */
    fun signUp(
        type: Int, name: String?, countryCode: String?, mobile: String?, email: String?, otpToken: String?,
        sessionId: Long, trueProfile: TrueProfile?, whatsAppId: String?
    ) {
        // Set right away, so observers see loading before any response arrives.
        signUpState.value = Resource.loading()
        val body = JsonObject().apply {
            addProperty("type", type)
            addProperty("name", name)
            add("contact", JsonObject().apply {
                addProperty("countryExt", countryCode)
                addProperty("mobile", mobile)
                addProperty("email", email)
            })
            addProperty("otp", otpToken)
            addProperty("sessionId", sessionId)
            addProperty("orgId", ConfigProvider.orgId.toInt())
            // The guest token and WhatsApp id are added only when present; the other fields are
            // sent even when null, as JSON nulls.
            dataManager.getGuestToken()?.let { addProperty("guestToken", it) }
            addProperty("fingerprintId", ValmeraApplication.getFingerprintId())
            whatsAppId?.let { addProperty("whatsAppId", it) }
        }
        compositeDisposable.add(dataManager.signupUser(body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ onSignedUp(it) }) { onSignUpError(it, otpToken) })
    }

    private fun onSignedUp(response: JsonObject) {
        // A details type other than these three skips the role-specific save, but its common
        // details and tokens are still saved.
        val details = UserLoginDetails.parseUserDetailsV2(response)
        when (details) {
            is StudentLoginDetails -> saveStudentDetails(details)
            is ParentLoginDetails -> saveParentDetails(details)
            is TutorLoginDetails -> saveTutorDetails(details)
        }
        saveUserDetails(details)
        saveTokens(details)
        // The session flag is kept on the application object, so it is shared across the whole
        // app.
        ValmeraApplication.isSessionActive = true
        // A new user picks their categories once, on the home they land on.
        (application as ValmeraApplication).showCategoryScreen = true
        signUpState.value = Resource.success(SignUpAction.OPEN_HOME)
    }

    private fun onSignUpError(throwable: Throwable, otpToken: String?) {
        // Non-Retrofit failures are wrapped, so code and errorMessage can be read the same way
        // below.
        val error = throwable as? RetrofitException ?: RetrofitException.unexpectedError(throwable)
        // Only a 400 sent without an OTP means the number needs verifying. A 400 sent with an OTP,
        // or any other code, is treated as an error.
        if (error.code == 400 && otpToken.isNullOrEmpty()) {
            signUpState.value = Resource.success(SignUpAction.OPEN_OTP)
            return
        }
        // The server's message is shown, and the error is also posted to the LiveData.
        showCodedMessage(error.errorMessage)
        signUpState.value = Resource.error(ResourceError(error))
    }
}
