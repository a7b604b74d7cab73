/*
 * Pages one tab's notifications for the fragment. page counts up from 1, and isLoading and hasMore
 * tell the fragment's scroll listener whether another page may be asked for. Results and errors
 * reach the view only while it is attached.
 */
package co.valmera.app.ui.common.notifications.recieve

import co.valmera.app.data.DataManager
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Who may see the sent and scheduled tabs and create notifications; pages a tab's notifications and marks one read. */
class NotificationPanelPresenter<V : NotificationPanelContract> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    private var page = 1
    var isLoading = false
        private set
    var hasMore = true
        private set

    /** Faculty accounts have no notification module of their own. */
    fun hasNotificationAccess(): Boolean = !isFaculty()

    /** A sub-admin may read but not create notifications. */
    fun getCreateNotificationPermission(): Int =
        if (isSubAdmin()) AppConstants.TriState.NO.value else AppConstants.TriState.YES.value

    fun fetchNotifications(type: String, refresh: Boolean) {
        // This reset has to come before the request is built, since page is read when
        // getNotifications is called.
        if (refresh) page = 1
        isLoading = true
        getCompositeDisposable().add(getDataManager().getNotifications(type, page)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({
                isLoading = false
                // A full page means there may be more: 20 items keep hasMore set and move page
                // from 1 to 2, while 7 items stop paging; page advances either way.
                hasMore = it.notifications.orEmpty().size == PAGE_SIZE
                page++
                if (isViewAttached) getMvpView().onNotificationsLoaded(refresh, it)
            }, {
                // On failure page stays where it was, so the next fetch asks for the same page
                // again.
                isLoading = false
                if (isViewAttached) handleError(it as? RetrofitException, null, null)
            }))
    }

    /**
     * Fire and forget: a success needs no view update, because the fragment has already changed
     * the item.
     */
    fun markRead(id: String?) {
        getCompositeDisposable().add(getDataManager().markNotificationRead(id)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({}, { if (isViewAttached) handleError(it as? RetrofitException, null, null) }))
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
