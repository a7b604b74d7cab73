/*
 * Sends a notification's JSON to the server as a new or changed entry, and asks the server how
 * many SMS a text takes. Each call runs on the io scheduler and answers the view on the ui
 * scheduler. The view is only touched while it is attached. Failures go through handleError with
 * the RetrofitException, or with null for any other error.
 */
package co.valmera.app.ui.common.notifications.create

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.util.Calendar
import javax.inject.Inject

/** Saves a new or edited notification whose image is already at a url, and counts the SMS its text takes. */
class CreateNotificationsPresenter<V : CreateNotificationsView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun getUserDetails(): UserBaseModel = currentUserModel

    /** A schedule must lie in the future. */
    fun isScheduleInvalid(calendar: Calendar): Boolean = !calendar.after(Calendar.getInstance())

    fun fetchCustomNotifications(text: String?, type: String) {
        val body = JsonObject().apply {
            // A null text is sent as an empty string.
            addProperty("text", text.orEmpty())
            addProperty("type", type)
        }
        getCompositeDisposable().add(getDataManager().getSmsCount(body)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({ if (isViewAttached) getMvpView().onSmsCountDetailReceived(it) }, { onFailed(it) }))
    }

    /**
     * The string is parsed before the request. Malformed JSON, or JSON that is not an object,
     * throws here, before any loading is shown.
     */
    fun createNotification(json: String) = save(getDataManager().createNotification(JsonParser.parseString(json).asJsonObject))

    fun updateNotification(json: String, id: String?) =
        save(getDataManager().updateNotification(id, JsonParser.parseString(json).asJsonObject))

    private fun save(request: Single<JsonObject>) {
        // Shown before subscribing; both outcomes hide it again while the view is attached.
        getMvpView().showLoading()
        getCompositeDisposable().add(request
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({
                // A view that is gone by then gets neither hideLoading nor onSuccess.
                if (!isViewAttached) return@subscribe
                getMvpView().hideLoading()
                getMvpView().onSuccess()
            }, {
                if (isViewAttached) getMvpView().hideLoading()
                onFailed(it)
            }))
    }

    private fun onFailed(throwable: Throwable) {
        if (isViewAttached) handleError(throwable as? RetrofitException, null, null)
    }
}
