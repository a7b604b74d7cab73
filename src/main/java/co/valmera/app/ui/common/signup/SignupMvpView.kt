package co.valmera.app.ui.common.signup

import androidx.annotation.StringRes

import co.valmera.app.ui.base.MvpView

/** What SignupPresenter asks of the legacy sign-up form. */
interface SignupMvpView : MvpView {
    fun showError(message: String)
    fun showErrorMessage(@StringRes resId: Int)
    fun onSignupSuccess()
    fun reopenOtpScreen()
}
