/*
 * Declares the contract between the reminder-settings screen and its presenter: the presenter
 * saves fee settings for a tutor and signals the view through onSettingsUpdated.
 */
package co.valmera.app.ui.tutor.feemanagement.settings.notifications

import co.valmera.app.data.model.payments.settings.FeeSettings
import co.valmera.app.ui.base.BasePresenter2
import co.valmera.app.ui.base.MvpView as BaseMvpView

/** The reminder-settings screen as its presenter sees it. */
interface MvpView : BaseMvpView {
    fun onSettingsUpdated()
}

interface MvpPresenter<V : MvpView> : BasePresenter2<V> {
    fun updateFeeSettings(feeSettings: FeeSettings, tutorId: Int)
}
