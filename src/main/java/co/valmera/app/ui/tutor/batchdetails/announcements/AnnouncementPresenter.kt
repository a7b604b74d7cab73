/*
 * Sends edit and delete requests for a notice through the data manager, on the io scheduler with
 * results on the ui scheduler. The view is told of the outcome only while one is attached. Both
 * calls end by hiding loading, on success or on error, but neither method shows loading itself.
 */
package co.valmera.app.ui.tutor.batchdetails.announcements

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Edits and deletes one announcement of a batch or online course. */
class AnnouncementPresenter<V : AnnouncementView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * Plain comparison with the stored user id.
     */
    fun isBatchOwner(ownerId: Int): Boolean = ownerId == getDataManager().getUserId()

    /** "12 Mar 2024, 10:30 am • Asha": the notice's time and its author. */
    fun formatTimeAndTutor(time: String?, tutorName: String?): String =
        listOfNotNull(time?.takeIf { it.isNotEmpty() }, tutorName?.takeIf { it.isNotEmpty() }).joinToString(" \u2022 ")

    fun editNotice(courseId: Int, noticeId: Int, description: String, attachments: List<Attachment>?) {
        val body = JsonObject().apply {
            addProperty("description", description)
            // A courseId of -1 leaves the field out of the body entirely.
            if (courseId != -1) addProperty("courseId", courseId)
            // A null attachment list is sent as an empty JSON array, so the field is always
            // present.
            add("attachments", Gson().toJsonTree(attachments ?: emptyList<Attachment>()))
        }
        getCompositeDisposable().add(getDataManager().editNotice(noticeId, body)
            .subscribeOn(getSchedulerProvider().io()).observeOn(getSchedulerProvider().ui())
            .subscribe({ if (isViewAttached) { getMvpView().hideLoading(); getMvpView().onNoticeEdited(description) } },
                { if (isViewAttached) { getMvpView().hideLoading(); getMvpView().onError(it.message) } }))
    }

    fun deleteNotice(noticeId: Int) {
        // Only the notice id is sent; the course is not needed.
        getCompositeDisposable().add(getDataManager().deleteNotice(noticeId)
            .subscribeOn(getSchedulerProvider().io()).observeOn(getSchedulerProvider().ui())
            .subscribe({ if (isViewAttached) { getMvpView().hideLoading(); getMvpView().onNoticeDeleted() } },
                { if (isViewAttached) { getMvpView().hideLoading(); getMvpView().onError(it.message) } }))
    }
}
