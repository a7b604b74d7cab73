/*
 * Answers routing questions about app links by checking whether someone is signed in with a given
 * role. It compares the stored user type with the role's value. A signed-out user matches no role.
 * The view passed to attachView is only stored.
 */
package co.valmera.app.ui.common.deeplink

import co.valmera.app.data.DataManager
import co.valmera.app.utils.AppConstants
import javax.inject.Inject

/** An app link's routing: which signed-in role opens it. */
open class DeepLinkPresenter<V> @Inject constructor(private val dataManager: DataManager) {

    private var view: V? = null

    fun attachView(view: V) {
        this.view = view
    }

    /**
     * Both conditions must hold, so a stored user type alone is not enough without an active
     * login.
     */
    private fun isLoggedInAs(role: AppConstants.UserRole) = dataManager.isLoggedIn() && dataManager.getUserType() == role.value

    fun isTutorLoggedIn() = isLoggedInAs(AppConstants.UserRole.TUTOR)
    fun isStudentLoggedIn() = isLoggedInAs(AppConstants.UserRole.STUDENT)
    fun isParentLoggedIn() = isLoggedInAs(AppConstants.UserRole.PARENT)
}
