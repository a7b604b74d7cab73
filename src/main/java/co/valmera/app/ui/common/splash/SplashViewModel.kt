/*
 * Drives the splash screen's loading and keeps a few startup values. setupOrg fetches the
 * organisation settings, stores them and publishes them. proceedToLogin chains user details,
 * organisation details, bottom tabs and cards, and each request starts only after the previous one
 * has reported to its LiveData. Every subscription joins the shared composite disposable and
 * delivers on the UI scheduler, so LiveData values are set on the main thread.
 */
package co.valmera.app.ui.common.splash

import android.app.Activity
import android.app.Application
import android.content.Context
import android.telephony.TelephonyManager
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.dynamiccards.cards.FetchCardsResponseModel
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.data.model.utm.UtmModel
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.util.Locale
import java.util.TimeZone
import javax.inject.Inject

/**
 * The start: a signed-out user gets the organisation's login settings; a signed-in one gets their details, the
 * organisation, the bottom tabs and the home cards, one after the other, so that all are there when the cards are.
 */
class SplashViewModel @Inject constructor(
    val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    val orgSettingsLiveData = MutableLiveData<Resource<OrgSettingsResponse.OrgSettings>>()
    val userLoginLiveData = MutableLiveData<Resource<Any>>()
    val orgDetailsLiveData = MutableLiveData<Resource<OrgDetailsResponse>>()
    val bottomTabsLiveData = MutableLiveData<Resource<BottomTabsResponse>>()
    val cardsLiveData = MutableLiveData<Resource<FetchCardsResponseModel>>()
    val pendingFlagLiveData = MutableLiveData<Boolean>()

    /**
     * These flags change only through the setters below, and nothing else in this class sets them.
     */
    private var cardsLoaded = false
    private var flagLoaded = false

    fun getCurrentUser(): UserBaseModel = dataManager.getCurrentUser()

    fun saveUtm(utm: UtmModel, referrer: String?) = dataManager.saveUtm(utm, referrer)

    fun performOrgSetup(setup: () -> Unit) = setup()

    /**
     * The call subscribes on the io scheduler and delivers on ui, and then() runs after either
     * outcome, so a failed step in proceedToLogin does not stop the next one.
     */
    private fun <T> load(call: Single<T>, into: MutableLiveData<Resource<T>>, then: () -> Unit = {}) {
        compositeDisposable.add(call.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({ into.value = Resource.success(it); then() }, { into.value = Resource.error(it); then() }))
    }

    fun setupOrg(activity: Activity, orgId: Int, orgCode: String) {
        compositeDisposable.add(dataManager.getOrgSettings(orgId, null, TimeZone.getDefault().id)
            .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({
                dataManager.saveOrgSettings(it)
                orgSettingsLiveData.value = Resource.success(it.data)
            }, { orgSettingsLiveData.value = Resource.error(it) }))
    }

    fun proceedToLogin() {
        // Only the response's data object is kept, and it is saved as sign-in settings before it
        // is published.
        val userDetails = dataManager.getUserDetails().map<Any> { it.getAsJsonObject("data").also { d -> dataManager.saveSignInSettings(d) } }
        load(userDetails, userLoginLiveData) {
            load(dataManager.getOrgDetails(dataManager.getAccessToken()), orgDetailsLiveData) {
                load(dataManager.getBottomTabs(), bottomTabsLiveData) {
                    load(dataManager.fetchCards(), cardsLiveData)
                }
            }
        }
    }

    /** The SIM's or network's country, else the device locale's. */
    fun getDeviceCountry(context: Context): String {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // An empty SIM country falls back to the network's, and if that is null or empty too, the
        // locale's is used. For example, SIM "" and network "in" give "IN".
        val country = telephony?.simCountryIso?.takeIf { it.isNotEmpty() } ?: telephony?.networkCountryIso
        return (if (country.isNullOrEmpty()) Locale.getDefault().country else country).uppercase()
    }

    fun setCardsLoaded(loaded: Boolean) {
        cardsLoaded = loaded
    }

    fun isAllCardsLoaded() = cardsLoaded

    fun setFlagLoaded(loaded: Boolean) {
        flagLoaded = loaded
    }

    fun isFlagLoaded() = flagLoaded

    fun saveHomeQuery(query: String) = dataManager.saveHomeQuery(query)

    fun saveVersion(version: String) = dataManager.saveVersion(version)

    /** True when the stored version is below [version], compared number by number ("1.4.9" < "1.4.10"). */
    fun isVersionOlder(version: String): Boolean {
        // With no stored version the result is false, and a non-numeric part counts as 0, so "1.x"
        // reads as 1.0.
        val stored = dataManager.getStoredVersion()?.split(".")?.map { it.toIntOrNull() ?: 0 } ?: return false
        val current = version.split(".").map { it.toIntOrNull() ?: 0 }
        // Missing trailing parts count as 0. Stored 1.4 against 1.4.1 compares 0 with 1 at index 2
        // and returns true, while 1.4 against 1.4.0 returns false.
        for (i in 0 until maxOf(stored.size, current.size)) {
            val a = stored.getOrElse(i) { 0 }
            val b = current.getOrElse(i) { 0 }
            if (a != b) return a < b
        }
        return false
    }
}
