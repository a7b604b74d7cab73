/*
 * Asks the server to delete one notification by id and tells the view the outcome on the ui
 * scheduler.
 */
package co.valmera.app.ui.common.notifications.details

import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Deletes a notification the user sent or scheduled. */
class NotificationDetailPresenter<V : NotificationDetailView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun deleteNotification(id: String) {
        // Either answer reaches the view only while it is attached. A failure gets showDeleteError
        // with no error detail.
        getCompositeDisposable().add(getDataManager().deleteNotification(id)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({ if (isViewAttached) getMvpView().onNotificationDeleted() },
                { if (isViewAttached) getMvpView().showDeleteError() }))
    }
}
