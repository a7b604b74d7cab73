/*
 * Drives a store course's page. getCourseDetails fetches the course off the main thread and hands
 * it to the view. purchaseCourse records a payment the gateway has already taken, and the view
 * then reloads the page. Both show the loading state before the call, hide it on either outcome,
 * and keep the call in the shared disposable so it ends with the presenter; failures are turned
 * into text by message.
 */
package co.valmera.app.ui.common.videostore.coursedetail

import co.valmera.app.R
import co.valmera.app.data.DataManager
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Loads a store course and records its purchase once the payment gateway has taken the payment. */
class CourseDetailPresenter<V : CourseDetailView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * Uses the server's error text when the failure is a RetrofitException that carries one.
     * Otherwise it uses the generic some_error string, or an empty string when the view has no
     * context to read it from.
     */
    private fun message(error: Throwable) = (error as? RetrofitException)?.errorResponse
        ?: getMvpView().getViewContext()?.getString(R.string.some_error).orEmpty()

    fun detachView() = onDetach()

    fun getUserRole() = getDataManager().getUserType()

    /** A course's link is shared when the organisation's web store, which the link opens, is on. */
    fun isShareEnabled() = organizationDetails?.isWebStoreEnabled == AppConstants.TriState.YES.value

    fun getPermissions(vararg permissions: String) = getPermissionEnums(*permissions)

    fun getCourseDetails(courseId: Int) {
        getMvpView().showLoading()
        getCompositeDisposable().add(getDataManager().getStoreCourseDetails(courseId)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({
                getMvpView().hideLoading()
                getMvpView().showCourseDetail(it.data)
            }, {
                getMvpView().hideLoading()
                // Load failures go to showError, which stands in for the course on the page, while
                // purchase failures below go to onError.
                getMvpView().showError(message(it))
            }))
    }

    fun purchaseCourse(courseId: Int, paymentId: String, amount: Long) {
        val body = JsonObject().apply {
            addProperty("paymentId", paymentId)
            addProperty("amount", amount)
        }
        getMvpView().showLoading()
        getCompositeDisposable().add(getDataManager().purchaseStoreCourse(courseId, body)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({
                getMvpView().hideLoading()
                getMvpView().restartCourseDetail()
            }, {
                getMvpView().hideLoading()
                getMvpView().onError(message(it))
            }))
    }
}
