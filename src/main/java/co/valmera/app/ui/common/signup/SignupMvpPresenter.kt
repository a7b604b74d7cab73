package co.valmera.app.ui.common.signup

import co.valmera.app.ui.base.BasePresenter2

/** Registers a new user from the legacy sign-up form. */
interface SignupMvpPresenter<V : SignupMvpView> : BasePresenter2<V> {
    fun isValidEmail(email: String?): Boolean
    fun signup(loginType: Int, type: Int, name: String, countryExt: String, mobile: String, email: String, token: String,
               imageUrl: String?, sessionId: Long)

    /** After a sign-up that left no session, the user signs in through the check-user screen. */
    fun needsUserCheck(): Boolean
}
