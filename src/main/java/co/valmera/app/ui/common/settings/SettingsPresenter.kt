/*
 * Keeps settings in DataManager. The two backend settings are mirrored locally as 1 or 0, and the
 * device-only switches read and write DataManager directly. A backend change goes through save,
 * which sends only the changed key and stores the new value locally after the server accepts it,
 * then asks the view to refresh that switch. On failure, save shows the error and refreshes the
 * switch anyway. logout runs at most once until the flag is reset.
 */
package co.valmera.app.ui.common.settings

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * The settings screen: notifications (primary) and SMS (secondary, tutors) are the user's settings on the backend;
 * picture-in-picture, notification sound and vibration are this device's.
 */
class SettingsPresenter<V : SettingsView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * Set by logout and by setLogoutInProgress; while it is true, further logout calls do nothing.
     */
    private var logoutInProgress = false

    /** The user's settings from the backend, then the screen fills in. */
    fun loadSettings() {
        getCompositeDisposable().add(getDataManager().getUserSettings()
            .subscribeOn(getSchedulerProvider().io()).observeOn(getSchedulerProvider().ui())
            .subscribe({
                // A response without a data object leaves the stored settings as they were; a
                // missing key passes null to its setter.
                it.getAsJsonObject("data")?.let { data ->
                    getDataManager().setNotificationsSetting(data.get("notifications")?.asInt)
                    getDataManager().setSmsSetting(data.get("sms")?.asInt)
                }
                // onDataLoaded is called on success and on failure alike; on failure the stored
                // values stand.
                if (isViewAttached) getMvpView().onDataLoaded()
            }) { if (isViewAttached) getMvpView().onDataLoaded() })
    }

    private fun save(name: String, enabled: Boolean, refresh: () -> Unit) {
        // The server gets only this key, as 1 or 0, for example {"sms": 1}.
        val body = JsonObject().apply { addProperty(name, if (enabled) 1 else 0) }
        getCompositeDisposable().add(getDataManager().updateUserSettings(body)
            .subscribeOn(getSchedulerProvider().io()).observeOn(getSchedulerProvider().ui())
            .subscribe({
                // Any key other than "sms" is stored as the notifications setting.
                if (name == "sms") getDataManager().setSmsSetting(if (enabled) 1 else 0)
                else getDataManager().setNotificationsSetting(if (enabled) 1 else 0)
                if (isViewAttached) refresh()
            }) { error -> if (isViewAttached) { getMvpView().onError(error.message); refresh() } })
    }

    fun isPrimaryEnabled() = getDataManager().getNotificationsSetting() == 1
    fun setPrimaryEnabled(enabled: Boolean) {
        // No request is sent when the wanted value already matches the stored one.
        if (enabled != isPrimaryEnabled()) save("notifications", enabled) { getMvpView().refreshPrimarySwitch() }
    }

    /** The SMS setting: a tutor's choice (YES/NO); INVALID (hidden) for other roles. */
    fun getSecondaryState(): Int = if (!isTutor()) AppConstants.TriState.INVALID.value
    else if (getDataManager().getSendSmsSetting() == 1) AppConstants.TriState.YES.value else AppConstants.TriState.NO.value
    fun setSecondaryEnabled(enabled: Boolean) {
        // Compares with YES, so for a non-tutor (INVALID) enabling counts as a change and
        // disabling does not.
        if (enabled != (getSecondaryState() == AppConstants.TriState.YES.value)) save("sms", enabled) { getMvpView().refreshSecondarySwitch() }
    }

    /**
     * Device settings from here down are stored straight through DataManager, with no request and
     * no view refresh.
     */
    fun isPictureInPictureEnabled() = getDataManager().isPictureInPictureEnabled()
    fun setPictureInPictureEnabled(enabled: Boolean) = getDataManager().setPictureInPictureEnabled(enabled)
    fun isPipModeEnabled() = getDataManager().isPipModeEnabled()
    fun setPipModeEnabled(enabled: Boolean) = getDataManager().setPipModeEnabled(enabled)
    fun isNotificationSoundEnabled() = getDataManager().isNotificationSoundEnabled()
    fun setNotificationSoundEnabled(enabled: Boolean) = getDataManager().setNotificationSoundEnabled(enabled)
    fun isNotificationVibrationEnabled() = getDataManager().isNotificationVibrationEnabled()
    fun setNotificationVibrationEnabled(enabled: Boolean) = getDataManager().setNotificationVibrationEnabled(enabled)

    fun isGuest() = isGuestUser()
    fun getUserType() = getDataManager().getUserType()
    /** The organisation's owner: the tutor who is no sub-admin. */
    fun isOwner() = isTutor() && !getDataManager().isSubAdmin()
    /**
     * The same rule as isOwner.
     */
    fun canManageUsers() = isOwner()
    /** NO while the organisation grades with the default boundaries, so the owner may set custom ones. */
    fun getCustomGradingState(): Int = getDataManager().getCustomGradingState()
    fun getPermissions(vararg permissions: String) = getPermissionEnums(*permissions)

    /**
     * The JVM name is storedOrganizationDetails. The stored JSON is parsed with Gson on each call,
     * and the result is null when nothing is stored.
     */
    @JvmName("storedOrganizationDetails")
    fun getOrganizationDetails(): OrganizationDetails? =
        getDataManager().getOrganizationDetailsJson()?.let { Gson().fromJson(it, OrganizationDetails::class.java) }
    /**
     * Returns the same stored copy; no request is sent.
     */
    fun getLatestOrganizationDetails() = getOrganizationDetails()

    fun setLogoutInProgress(inProgress: Boolean) {
        logoutInProgress = inProgress
    }

    /** Signs out once; the screen resets the session when done. */
    fun logout() {
        // Returns at once while the flag is set. logout leaves the flag true, so only
        // setLogoutInProgress(false) allows another logout.
        if (logoutInProgress) return
        logoutInProgress = true
        logout(true)
        // Called right after the base logout returns, and only if the view is still attached.
        if (isViewAttached) getMvpView().onLogoutComplete()
    }
}
