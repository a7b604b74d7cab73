package co.valmera.app.ui.common.notifications.details

import co.valmera.app.ui.base.MvpView

/** A sent or scheduled notification's details: told how a delete went. */
interface NotificationDetailView : MvpView {
    fun showDeleteError()
    fun showEditError(errorCode: Int)
    fun onNotificationDeleted()
}
