/*
 * Declares the two OTP requests a presenter serves for an OtpView, each keyed by contact,
 * organisation id and login type.
 */
package co.valmera.app.ui.common.otp

import co.valmera.app.ui.base.BasePresenter2

/** Requests OTPs for OtpActivity. */
interface OtpPresenter<V : OtpView> : BasePresenter2<V> {
    fun generateOtp(mobileOrEmail: String, orgId: Int, loginType: Int)
    fun requestOtp(mobileOrEmail: String, orgId: Int, loginType: Int, retryVoice: Boolean, otpCount: Int)
}
