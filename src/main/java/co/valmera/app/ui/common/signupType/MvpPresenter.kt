package co.valmera.app.ui.common.signupType

import co.valmera.app.ui.base.BasePresenter2

import java.util.Calendar

/** Signs a tutor up from the role screen. */
interface MvpPresenter<V : MvpView> : BasePresenter2<V> {
    fun signUp(mobile: String, name: String, appointmentDate: String)
    fun formatDate(dateTime: Calendar, format: String): String
}
