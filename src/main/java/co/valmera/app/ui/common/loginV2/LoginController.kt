package co.valmera.app.ui.common.loginV2

import android.content.Intent
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.signups.CountryResponse
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.MvpView
import co.valmera.app.ui.base.ResourceError
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.checkUser.CheckUserPresenter
import co.valmera.app.ui.common.checkUser.CheckUserView
import co.valmera.app.ui.common.signup.SignUpActivityV2
import co.valmera.app.ui.common.signupType.SignUpTypeActivity
import co.valmera.app.utils.DeviceUtils
import co.valmera.app.utils.rx.SchedulerProvider
import com.truecaller.android.sdk.TrueProfile
import io.reactivex.disposables.CompositeDisposable

/**
 * Signs in with the OTP the user typed; once signed in, the app starts again from its launcher, which takes a
 * signed-in user to their home. A number with no account has its OTP checked by the check-user sign-in, which leads
 * it into sign-up: the role screen, or the sign-up form for a user the organisation has already set up.
 */
open class LoginController(
    private val activity: BaseActivity,
    private val viewModel: LoginViewModel,
    private val trueProfile: TrueProfile?
) : OtpFragment.OtpSubmitListener, CheckUserView, MvpView by activity {

    private var loginType = 0

    override fun onOtpSubmit(credentials: String, otp: String, otpMode: Int, sessionId: Long, isManualOtp: Boolean,
                             trueProfile: TrueProfile?, pkceParams: PkceParams?) {
        viewModel.login(credentials, otp, otpMode, sessionId).observe(activity) {
            when (it.status) {
                ResourceStatus.SUCCESS -> navigateToHome()
                ResourceStatus.ERROR -> if ((it.error as? ResourceError)?.exception?.code == 404) {
                    loginType = otpMode
                    CheckUserPresenter<CheckUserView>(viewModel.dataManager, SchedulerProvider(), CompositeDisposable())
                        .apply { attachView(this@LoginController) }
                        .checkUser(credentials, otp, otpMode, sessionId, DeviceUtils.getDeviceId(activity))
                } else activity.onError(it.error?.message)
                else -> {}
            }
        }
    }

    override fun navigateToHome() {
        val start = activity.packageManager.getLaunchIntentForPackage(activity.packageName) ?: return
        activity.startActivity(start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        activity.finish()
    }

    /** The extras the sign-up screens read: the verified number or e-mail and the organisation's login settings. */
    private fun signUpIntent(type: Class<*>, mobileEmail: String?, token: String?, countries: ArrayList<CountryResponse>?, sessionId: Long): Intent {
        val settings = viewModel.getSavedOrgSettings()?.data
        return Intent(activity, type).putExtra("param_mobile_number_or_email", mobileEmail).putExtra("param_login_type", loginType)
            .putExtra("param_country", countries).putExtra("param_country_code", settings?.countryISO)
            .putExtra("param_otp_token", token).putExtra("param_session_id", sessionId)
            .putExtra("param_is_retry_via_call_enabled", settings?.retryViaCallEnabled ?: 0)
            .putExtra("param_is_mobile_verification_required", settings?.mobileVerificationRequired ?: 0)
            .putExtra("param_is_parent_login_available", settings?.parentLoginAvailable ?: 0)
    }

    override fun openSignUpType(mobileEmail: String?, token: String?, countries: ArrayList<CountryResponse>?, sessionId: Long) =
        activity.startActivityForResult(signUpIntent(SignUpTypeActivity::class.java, mobileEmail, token, countries, sessionId), 1378)

    override fun openSignUp(mobileEmail: String?, baseModel: UserBaseModel?, token: String?, countries: ArrayList<CountryResponse>?, sessionId: Long) =
        activity.startActivityForResult(signUpIntent(SignUpActivityV2::class.java, mobileEmail, token, countries, sessionId)
            .putExtra("param_details", baseModel).putExtra("param_truecaller_profile", trueProfile), 1378)
}

/** The landing's sign-in handler (Truecaller and WhatsApp results come here; both stand-ins never deliver one). */
class OtpSubmitHandler(activity: BaseActivity, trueProfile: TrueProfile?, viewModel: LoginViewModel) :
    LoginController(activity, viewModel, trueProfile)
