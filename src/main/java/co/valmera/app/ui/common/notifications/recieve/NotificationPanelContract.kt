package co.valmera.app.ui.common.notifications.recieve

import co.valmera.app.data.model.notifications.NotificationData
import co.valmera.app.ui.base.MvpView

/** The notification panel: its tabs, and each tab's page of notifications. */
interface NotificationPanelContract : MvpView {
    /** A page of the tab's notifications arrived; the panel itself shows none. */
    fun onNotificationsLoaded(refresh: Boolean, response: NotificationData.ListResponse) {}
}
