package co.valmera.app.ui.common.loginV2

import co.valmera.app.ui.base.BaseFragment

/** A page of the login sheet: back and the sheet's back arrow go to the page first (null = not handled). */
interface LoginPageCallbacks {
    fun handleBackPress(): Unit? = (this as? BaseFragment)?.onBackPressed()

    fun handleBackClick() {
        handleBackPress()
    }
}
