package co.valmera.app.ui.common.videostore.batchdetail.settings

import co.valmera.app.ui.base.MvpView

/** An online batch's settings: the outcome of deleting it (null = deleted). */
interface BatchSettingsView : MvpView {
    fun onDeleteResult(errorMessage: String?)
}
