/*
 * Builds the recommendation body (title, message, SMS flag and the picked students' ids) and posts
 * it for the course off the main thread. On success the view shows a confirmation and closes; on
 * failure it shows the error.
 */
package co.valmera.app.ui.common.videostore.recommendCourse

import co.valmera.app.R
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUser
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Sends a course recommendation (title, message, whether to send an SMS too) to the students picked. */
class RecommendCoursePresenter<V : RecommendCourseView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun recommendCourse(courseId: Int, title: String, message: String, sendSms: Boolean, users: ArrayList<RecommendUser>) {
        val body = JsonObject().apply {
            addProperty("title", title)
            addProperty("message", message)
            // The SMS choice goes as 1 or 0, not as a JSON boolean.
            addProperty("sendSms", if (sendSms) 1 else 0)
            // Ids are added in the list's order, and a student listed twice is sent twice.
            add("userIds", JsonArray().apply { users.forEach { add(it.id) } })
        }
        getMvpView().showLoading()
        getCompositeDisposable().add(getDataManager().recommendCourse(courseId, body)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({
                getMvpView().hideLoading()
                getMvpView().showToast(R.string.course_recommended)
                getMvpView().onCloseClick()
            }, {
                getMvpView().hideLoading()
                // Uses the server's error text when there is one, else the throwable's own
                // message, which may be null.
                getMvpView().onError((it as? RetrofitException)?.errorResponse ?: it.message)
            }))
    }
}
