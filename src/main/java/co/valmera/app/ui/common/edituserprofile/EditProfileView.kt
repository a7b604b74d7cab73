package co.valmera.app.ui.common.edituserprofile

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.editProfile.VerifyEmailResponseModel
import co.valmera.app.ui.base.MvpView

/** The edit-profile screen as its presenter, save task and OTP sheets see it. */
interface EditProfileView : MvpView {
    /** The server's answer on a new e-mail address (already used or not; an OTP has gone to it when not). */
    fun onEmailVerified(email: String?, response: VerifyEmailResponseModel)

    /** The OTP sent to the user's mobile checked out on a bank update: the new address is verified next. */
    fun onOtpVerifiedForEmail()

    fun onSaveSuccess(baseResponseModel: BaseResponseModel)

    /** The OTP sent to the new e-mail address checked out. */
    fun onUpdateSuccess()

    /** Sends the new address to the server again, which mails it a new OTP. */
    fun resendOtp()
}
