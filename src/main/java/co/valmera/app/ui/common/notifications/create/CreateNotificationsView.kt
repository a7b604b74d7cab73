package co.valmera.app.ui.common.notifications.create

import co.valmera.app.data.model.sms.SmsCountDetailModel
import co.valmera.app.ui.base.MvpView

/** The create-notification screen: told when a notification was saved and how many SMS its text takes. */
interface CreateNotificationsView : MvpView {
    fun onSuccess()
    fun onSmsCountDetailReceived(model: SmsCountDetailModel?)
}
