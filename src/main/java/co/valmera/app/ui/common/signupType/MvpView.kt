package co.valmera.app.ui.common.signupType

/** What SignUpTypePresenter asks of the role screen. */
interface MvpView : co.valmera.app.ui.base.MvpView {
    fun openOnboarding()
    fun getCountryCode(): Int
}
