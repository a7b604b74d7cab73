/*
 * Handles check-user sign-in and guest sign-in for CheckUserView. Both requests show the loader,
 * run on io, and end in onChecked or onError on ui, each of which stops early once the view has
 * detached. onChecked either stores a known user's details and tokens and goes home, or builds the
 * country list and sends the person to sign-up. When the organisation already set the person up,
 * sign-up gets that invited user's data. setupLogin runs apart from this and only stores the
 * organisation's settings.
 */
package co.valmera.app.ui.common.checkUser

import co.valmera.app.R
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.login_signup_otp.ParentLoginDetails
import co.valmera.app.data.model.login_signup_otp.StudentLoginDetails
import co.valmera.app.data.model.login_signup_otp.TutorLoginDetails
import co.valmera.app.data.model.login_signup_otp.UserLoginDetails
import co.valmera.app.data.model.signups.CountryResponse
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.base.MvpView
import co.valmera.app.utils.ViewUtils
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import java.util.TimeZone
import javax.inject.Inject

/** The legacy check-user sign-in: after the OTP, a known user is signed in and a new one is sent to sign up. */
interface CheckUserView : MvpView {
    fun navigateToHome()
    fun openSignUpType(mobileEmail: String?, token: String?, countries: ArrayList<CountryResponse>?, sessionId: Long)
    fun openSignUp(mobileEmail: String?, baseModel: UserBaseModel?, token: String?, countries: ArrayList<CountryResponse>?, sessionId: Long)
}

class CheckUserPresenter<V : CheckUserView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun isValidEmail(email: String?) = ViewUtils.isValidEmail(email)

    fun isValidMobile(mobile: String?) = ViewUtils.isValidMobile(mobile)

    /** A deeplink that needs a signed-in user is dropped while nobody is signed in. */
    fun shouldSkipDeeplink() = !isLoggedIn()

    /** Keeps the organisation's login settings (country, mobile format) that the sign-up screens read. */
    fun setupLogin(orgId: String) {
        // orgId must be a whole number in text, since toInt throws otherwise; a failed request is
        // ignored and nothing is saved.
        getCompositeDisposable().add(getDataManager().getOrgSettings(orgId.toInt(), null, TimeZone.getDefault().id)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({ getDataManager().saveOrgSettings(it) }) { })
    }

    fun checkUser(username: String, token: String?, loginType: Int, sessionId: Long, deviceId: String?) {
        getMvpView().showLoading()
        // The OTP goes out as otp, and the organisation id is read from the view at the moment of
        // the call.
        val body = JsonObject().apply {
            addProperty("username", username)
            addProperty("otp", token)
            addProperty("loginType", loginType)
            addProperty("sessionId", sessionId)
            addProperty("deviceId", deviceId)
            addProperty("orgId", getMvpView().getOrgId())
        }
        getCompositeDisposable().add(getDataManager().checkUser(body)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({ onChecked(it, username, token, sessionId) }) { onError(it) })
    }

    fun loginAsGuest(deviceId: String?) {
        getMvpView().showLoading()
        val body = JsonObject().apply {
            addProperty("deviceId", deviceId)
            addProperty("orgId", getMvpView().getOrgId())
        }
        // A guest has no username, token or session, so onChecked gets nulls and 0.
        getCompositeDisposable().add(getDataManager().loginAsGuest(body)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({ onChecked(it, null, null, 0L) }) { onError(it) })
    }

    private fun onChecked(response: JsonObject, username: String?, token: String?, sessionId: Long) {
        // The view may have gone during the request; then nothing is stored and no screen opens.
        if (!isViewAttached) return
        getMvpView().hideLoading()
        val data = response.getAsJsonObject("data")
        // A non-null result means a known user: the common details and tokens are stored, then the
        // role's own details, before going home.
        val details = UserLoginDetails.parseUserDetailsV2(response)
        if (details != null) {
            saveUserLoginDetails(details)
            saveTokens(details)
            // Detail types that match no branch keep only the common details and tokens.
            when (details) {
                is TutorLoginDetails -> saveTutorLoginDetails(details)
                is StudentLoginDetails -> saveStudentLoginDetails(details)
                is ParentLoginDetails -> saveParentLoginDetails(details)
            }
            getMvpView().navigateToHome()
            return
        }
        // A missing countries field gives an empty list rather than null.
        val countries = ArrayList(Gson().fromJson(data.get("countries"), Array<CountryResponse>::class.java)?.toList().orEmpty())
        // A user the organisation has already set up (named, with a role) only completes the form.
        val invited = data.get("invitedUser")?.takeIf { it.isJsonObject }?.let { Gson().fromJson(it, UserBaseModel::class.java) }
        if (invited != null) getMvpView().openSignUp(username, invited, token, countries, sessionId)
        else getMvpView().openSignUpType(username, token, countries, sessionId)
    }

    private fun onError(throwable: Throwable) {
        if (!isViewAttached) return
        getMvpView().hideLoading()
        // A 400 is read as a wrong OTP; every other error goes to handleError, with non-Retrofit
        // errors passed as null.
        if (throwable is RetrofitException && throwable.code == 400) getMvpView().showError(R.string.invalid_otp_try_again)
        else handleError(throwable as? RetrofitException, null, null)
    }
}
