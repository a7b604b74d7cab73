package co.valmera.app.ui.common.loginV2

import android.content.Intent
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import com.truecaller.android.sdk.TrueProfile

/**
 * Signs in with the OTP the user typed; once signed in, the app starts again from its launcher, which takes a
 * signed-in user to their home.
 */
open class LoginController(
    private val activity: BaseActivity,
    private val viewModel: LoginViewModel,
    private val trueProfile: TrueProfile?
) : OtpFragment.OtpSubmitListener {

    override fun onOtpSubmit(credentials: String, otp: String, otpMode: Int, sessionId: Long, isManualOtp: Boolean,
                             trueProfile: TrueProfile?, pkceParams: PkceParams?) {
        viewModel.login(credentials, otp, otpMode, sessionId).observe(activity) {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    val start = activity.packageManager.getLaunchIntentForPackage(activity.packageName) ?: return@observe
                    activity.startActivity(start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    activity.finish()
                }
                ResourceStatus.ERROR -> activity.onError(it.error?.message)
                else -> {}
            }
        }
    }
}

/** The landing's sign-in handler (Truecaller and WhatsApp results come here; both stand-ins never deliver one). */
class OtpSubmitHandler(activity: BaseActivity, trueProfile: TrueProfile?, viewModel: LoginViewModel) :
    LoginController(activity, viewModel, trueProfile)
