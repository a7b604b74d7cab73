package co.valmera.app.ui.common.dynamicscreen

import co.valmera.app.data.DataManager
import co.valmera.app.utils.AppConstants
import javax.inject.Inject

/** The single-tab screen's presenter: which role's page (and action button) the screen shows. */
class DynamicScreenPresenter<V> @Inject constructor(private val dataManager: DataManager) {

    private var view: V? = null

    fun attachView(view: V) {
        this.view = view
    }

    fun isTutorLoggedIn(): Boolean = dataManager.getUserType() == AppConstants.UserRole.TUTOR.value
}
