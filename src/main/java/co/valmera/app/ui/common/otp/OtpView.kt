/*
 * Declares what the OTP screen lets its presenter do: check the network, show progress and errors,
 * take a generated OTP, and switch its countdown to call mode.
 */
package co.valmera.app.ui.common.otp

import co.valmera.app.data.model.login_signup_otp.GenerateOtpResponse
import co.valmera.app.ui.base.MvpView

/** What OtpPresenterImpl asks of the OTP screen. */
interface OtpView : MvpView {
    fun isNetworkConnected(): Boolean
    fun showOtpError()
    fun setProgressVisible(isVisible: Boolean)
    fun onOtpGenerated(response: GenerateOtpResponse)
    fun setCallMode(isCall: Boolean)
    fun startCountdown(isCall: Boolean)
    fun showLoginErrorSheet(title: String, description: String)
    fun onPermissionResult(permissionId: Int, granted: Boolean)
}
