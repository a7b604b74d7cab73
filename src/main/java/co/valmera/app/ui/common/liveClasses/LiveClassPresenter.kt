/*
 * Drives the live-class form: every request goes through call, which marks the presenter busy,
 * shows and hides the view's loading state and passes results on only while a view is attached.
 * State kept between calls includes the chosen assignee, the Agora flag the screen sets, the page
 * cursor for the assignee list and the id of a clashing session taken from a 409 reply.
 * onErrorDialogConfirmed later uses that id to end the clashing session.
 */
package co.valmera.app.ui.common.liveClasses

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.antmedia.CreateSessionErrorModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.liveClasses.AssigneeData
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * Creates, reschedules, loads and cancels a live class for a batch, a course or several courses, on the older
 * services (ids) or the newer ones (a ParamList). A clash with a class that is still live comes back as an error the
 * tutor can confirm, which ends that class.
 */
class LiveClassPresenter<V : LiveClassView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    private var stackType: String? = null
    private var isAgora: Int? = null
    private var selectedAssignee: AssigneeData? = null
    private var loading = false
    /**
     * Taken from each assignee page's hasMore flag; it stays true until a page says otherwise.
     */
    private var hasMore = true
    /**
     * The next assignee page to request, counted from 1; it moves forward only after a page
     * arrives.
     */
    private var assigneePage = 1
    /**
     * Set from a 409 reply body and cleared once that session has been ended; null means there is
     * nothing to end.
     */
    private var clashingSessionId: Int? = null

    fun setStackType(stackType: String) { this.stackType = stackType }
    fun setIsAgora(isAgora: Int) { this.isAgora = isAgora }
    fun getIsAgora(): Int? = isAgora
    fun setSelectedAssignee(assignee: AssigneeData?) { selectedAssignee = assignee }
    fun getSelectedAssignee(): AssigneeData? = selectedAssignee
    fun getUser(): UserBaseModel = currentUserModel
    fun isLoading() = loading
    fun hasMoreData() = hasMore

    private fun <T : Any> call(single: Single<T>, onResult: (T) -> Unit) {
        loading = true
        // The flag is set even without a view, so isLoading still reports a request in flight.
        if (isViewAttached) getMvpView().showLoading()
        getCompositeDisposable().add(single
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({
                // Reset before the attach check, so a reply that arrives after the view detached
                // does not leave the presenter marked as loading.
                loading = false
                if (isViewAttached) {
                    getMvpView().hideLoading()
                    // Results are dropped when no view is attached, so onResult work such as the
                    // page increment in fetchAssignees does not run then.
                    onResult(it)
                }
            }, { error ->
                loading = false
                if (isViewAttached) {
                    getMvpView().hideLoading()
                    onError(error)
                }
            }))
    }

    /** A 409 names the class that is still live; any other failure goes the common way. */
    private fun onError(error: Throwable) {
        val exception = error as? RetrofitException
        // For an error that is not a RetrofitException the code is null, which never equals 409.
        if (exception?.code == 409) {
            // The body is parsed once here and again into the view's error model; a body without
            // sessionId leaves clashingSessionId null.
            val body = Gson().fromJson(exception.errorBody?.toString(), JsonObject::class.java)
            clashingSessionId = body?.get("sessionId")?.asInt
            getMvpView().onCreateSessionError(Gson().fromJson(body, CreateSessionErrorModel::class.java))
        } else if (exception != null) {
            // Retrofit failures other than 409 go to the base presenter's handler; any other error
            // shows its message.
            handleError(exception, null, null)
        } else {
            getMvpView().onError(error.message)
        }
    }

    fun fetchLiveData(entityId: Int, type: Int) =
        call(getDataManager().getLiveData(entityId, type)) { getMvpView().onLiveDataFetched(it) }

    fun fetchLiveDataV3(entityType: String, sessionId: Int?, entityId: Int) =
        call(getDataManager().getLiveDataV3(entityType, sessionId, entityId)) { getMvpView().onLiveDataFetched(it) }

    fun fetchSession(sessionId: Int) =
        call(getDataManager().getLiveSession(sessionId)) { getMvpView().onExistingSessionFetched(it) }

    fun fetchSessionV3(entityType: String, sessionId: Int?, entityId: Int) =
        call(getDataManager().getLiveSessionV3(sessionId, entityType, entityId)) { getMvpView().onSessionFetched(it) }

    private fun sessionBody(entityId: Int, type: Int, title: String, scheduleTime: Long?, scheduleMode: Int, isWeb: Int,
                            isExisting: Boolean, sessionId: Int, recording: Boolean, showOnWeb: Boolean) = JsonObject().apply {
        // The fields both create calls share; each caller adds its own extra members afterwards.
        addProperty("entityId", entityId)
        addProperty("type", type)
        addProperty("title", title)
        addProperty("scheduleTime", scheduleTime)
        addProperty("scheduleMode", scheduleMode)
        addProperty("isWeb", isWeb)
        addProperty("isExisting", isExisting)
        addProperty("sessionId", sessionId)
        addProperty("recording", recording)
        addProperty("showOnWeb", showOnWeb)
    }

    /** A new class (isExisting false) or a new time for the stored one (sessionId). */
    fun createSession(courses: IntArray?, entityId: Int, type: Int, title: String, scheduleTime: Long?, scheduleMode: Int,
                      isWeb: Int, isExisting: Boolean, sessionId: Int, recording: Boolean, showOnWeb: Boolean,
                      assignee: AssigneeData?, parentFolderId: Int?) {
        val body = sessionBody(entityId, type, title, scheduleTime, scheduleMode, isWeb, isExisting, sessionId, recording, showOnWeb)
        // courses is added only when given, as an array of ids, e.g. [4, 9].
        courses?.let { body.add("courses", JsonArray().apply { it.forEach { id -> add(id) } }) }
        body.addProperty("assigneeId", assignee?.userId)
        // A folder id of 0 or less, such as the -1 used for no folder, is sent as null, as a
        // missing assignee is.
        body.addProperty("parentFolderId", parentFolderId?.takeIf { it > 0 })
        call(getDataManager().createLiveSession(body)) { getMvpView().onSessionCreated(it) }
    }

    /** The newer services name the session and its entities with the ParamList. */
    fun createSessionV3(entityId: Int, type: Int, title: String, scheduleTime: Long?, scheduleMode: Int, isWeb: Int,
                        isExisting: Boolean, sessionId: Int, recording: Boolean, showOnWeb: Boolean, paramList: ParamList) {
        val body = sessionBody(entityId, type, title, scheduleTime, scheduleMode, isWeb, isExisting, sessionId, recording, showOnWeb)
        // Gson turns the ParamList into a JSON tree, so its field names become the keys.
        body.add("paramList", Gson().toJsonTree(paramList))
        call(getDataManager().createLiveSessionV3(body)) { getMvpView().onSessionCreatedV3(it) }
    }

    fun deleteSession(sessionId: Int) = call(getDataManager().deleteLiveSession(sessionId)) { getMvpView().onSessionDeleted() }

    /**
     * Only the session id is taken from the ParamList, and the same delete request as
     * deleteSession is made.
     */
    fun deleteSessionV3(paramList: ParamList) =
        call(getDataManager().deleteLiveSession(paramList.sessionId)) { getMvpView().onSessionDeleted() }

    /** The tutors who can take a class of these courses; a refresh starts again at the first page. */
    @JvmOverloads
    fun fetchAssignees(courseIds: ArrayList<Int>, refresh: Boolean = true) {
        // hasMore is not reset here; it is overwritten when the requested page arrives.
        if (refresh) assigneePage = 1
        call(getDataManager().getLiveAssignees(courseIds, assigneePage, PAGE_SIZE)) {
            hasMore = it.hasMore
            // E.g. after pages 1 and 2 arrive the cursor is 3; a failed page leaves it unchanged,
            // so the same page is requested again.
            assigneePage++
            getMvpView().onAssigneesFetched(it.data)
        }
    }

    /** The tutor chose to end the class that is still live, so that a new one can start. */
    fun onErrorDialogConfirmed() {
        // Without a stored clash nothing is sent.
        val sessionId = clashingSessionId ?: return
        // The id is cleared only on success, so after a failure the tutor can confirm again and
        // the same session is targeted.
        call(getDataManager().sendLiveEvent(sessionId, "END")) {
            clashingSessionId = null
            getMvpView().showForceEndSuccess()
        }
    }

    companion object {
        /**
         * Also the size of each assignee page request.
         */
        private const val PAGE_SIZE = 20
    }
}
