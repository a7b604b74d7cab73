/*
 * Declares the tutor sign-up screen's view and presenter contracts and implements the presenter.
 * submitTutorDetails builds one JSON body from its arguments, the device's country calling code
 * and the organisation id the view supplies. It posts the body with signUpUser on the io scheduler
 * and reports back on the ui scheduler.
 */
package co.valmera.app.ui.common.registrationtutor

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.base.BasePresenter2
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject

/** The tutor-details screen after a tutor signs up: books the demo appointment. */
interface MvpView : co.valmera.app.ui.base.MvpView {
    fun showExitDialog()
    fun getOrgIdFromConfig(): Int
}

interface MvpPresenter<V : MvpView> : BasePresenter2<V> {
    fun submitTutorDetails(mobileOrEmail: String?, name: String, appointmentDate: String)
    fun formatDate(dateTime: Calendar, format: String): String
}

/** Sends the tutor's name and appointment date with the tutor sign-up request; once it is taken, offers to exit. */
class TutorSignupPresenter<V : MvpView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable), MvpPresenter<V> {

    override fun submitTutorDetails(mobileOrEmail: String?, name: String, appointmentDate: String) {
        getMvpView().showLoading()
        val body = JsonObject().apply {
            addProperty("mobile", mobileOrEmail)
            // Keeps only the digits of the calling code, so "+44" is sent as 44, and a code with
            // no digits is sent as null. It needs a view context, or the !! throws.
            addProperty("countryCode", DateUtils2.getCountryCallingCode(getMvpView().getViewContext()!!).filter { it.isDigit() }.toIntOrNull())
            addProperty("name", name)
            addProperty("appointmentDate", appointmentDate)
            addProperty("orgId", getMvpView().getOrgIdFromConfig())
        }
        getCompositeDisposable().add(getDataManager().signUpUser(body)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({ _: BaseResponseModel ->
                if (!isViewAttached) return@subscribe
                // Both callbacks return early if the view detached in the meantime, so a late
                // response leaves the screen alone.
                getMvpView().hideLoading()
                getMvpView().showExitDialog()
            }) {
                if (!isViewAttached) return@subscribe
                getMvpView().hideLoading()
                // Only Retrofit errors reach handleError; any other failure just hides the
                // loading.
                if (it is RetrofitException) handleError(it, null, null)
            })
    }

    /**
     * Uses the device's default locale, so month and day names follow the user's language.
     */
    override fun formatDate(dateTime: Calendar, format: String): String =
        SimpleDateFormat(format, Locale.getDefault()).format(dateTime.time)
}
