package co.valmera.app.ui.common.deeplink

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.analytics.Analytics
import javax.inject.Inject

/** A tapped notification: the home of the signed-in role (the login for a signed-out user), and its tap tracked. */
class NotificationLandingPresenter<V> @Inject constructor(private val dataManager: DataManager) : DeepLinkPresenter<V>(dataManager) {

    fun shouldOpenTutorHome() = isTutorLoggedIn()
    fun shouldOpenLogin() = !dataManager.isLoggedIn()
    fun shouldOpenStudentHome() = isStudentLoggedIn()
    fun getCurrentUser(): UserBaseModel = dataManager.getCurrentUser()

    fun handleNotificationPayload(json: String) =
        Analytics.trackEvent("notification_opened", mapOf("payload" to json, "user_type" to dataManager.getUserType()), null)
}
