/*
 * Holds a live class preview's settings as plain fields set by the screen, then fetches the join
 * details when setParamList is called with a known session id. With the new-service flag set, it
 * calls the V3 endpoint with the link parameters as a JSON body; otherwise it makes the older join
 * call. Results land in one of two LiveData, and failures go to handleApiError. It also keeps the
 * microphone monitor and level sensor the screen creates, stopping the monitor when cleared.
 * setLiveSessionId and setNewServiceEnabled must therefore come before setParamList.
 */
package co.valmera.app.ui.antmedia.ui.session.viewmodel

import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.antmedia.ui.session.audio.AmplitudeMonitor
import co.valmera.app.ui.antmedia.ui.session.audio.AudioAmplitudeSensor
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.utils.PermissionHelper
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import rebus.permissionutils.PermissionEnum
import javax.inject.Inject

/**
 * The preview of a live class: which session it is, the tutor's camera and mic choices, and the session's join details
 * (a hybrid session offers private chat), fetched once the session is known.
 */
class SessionViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    private val app: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, app, firebaseMessaging, compositeDisposable) {

    /**
     * Each fetch fills only one of these two, chosen by newServiceEnabled, so a screen that can
     * use either service observes both.
     */
    private val hybridSessionLiveData = MutableLiveData<JoinHMSSessionResponseModel>()
    private val hybridSessionV3LiveData = MutableLiveData<JoinHmsSessionResponseV3>()
    private var sessionType = -1
    private var newServiceEnabled = false
    private var paramList: ParamList? = null
    private var existingSession: String? = null
    private var sessionTitle = ""
    private var whoCalledMe = ""
    private var trialClass = false
    private var agora = -1
    /**
     * Stays -1 until setLiveSessionId; any value of zero or below makes setParamList skip the
     * fetch.
     */
    private var sessionId = -1
    private var cameraEnabled = true
    private var micEnabled = true
    private var tutorVideoEnabled = true
    private var tutorAudioEnabled = true
    private var cameraFacing = 0
    private var privateChatEnabled = false
    private var amplitudeMonitor: AmplitudeMonitor? = null
    private var audioSensor: AudioAmplitudeSensor? = null

    fun getHybridSessionLiveData(): LiveData<JoinHMSSessionResponseModel> = hybridSessionLiveData
    fun getHybridSessionV3LiveData(): LiveData<JoinHmsSessionResponseV3> = hybridSessionV3LiveData

    fun setSessionType(type: Int) { sessionType = type }
    fun setNewServiceEnabled(enabled: Boolean) { newServiceEnabled = enabled }
    fun isNewServiceEnabled() = newServiceEnabled
    fun setExistingSession(existing: String?) { existingSession = existing }
    fun getExistingSession() = existingSession
    fun setSessionTitle(title: String) { sessionTitle = title }
    fun getSessionTitle() = sessionTitle
    fun setWhoCalledMe(caller: String) { whoCalledMe = caller }
    fun getWhoCalledMe() = whoCalledMe
    fun setTrialClass(trial: Boolean) { trialClass = trial }
    fun isTrialClass() = trialClass
    fun setAgora(value: Int) { agora = value }
    fun getAgoraValue() = agora
    fun setLiveSessionId(id: Int) { sessionId = id }
    fun getSessionId() = sessionId

    /** The batch the session is for, when the link names one. */
    fun getBatchId(): Int = paramList?.takeIf { it.entityType == "batch" }?.entityIds?.firstOrNull() ?: -1

    /** The last of the preview's settings: the session is known now, so its join details are fetched. */
    fun setParamList(paramList: ParamList?) {
        // Stored before the guard, so getBatchId works even when no fetch follows.
        this.paramList = paramList
        if (sessionId <= 0) return
        if (newServiceEnabled) {
            // Gson turns the ParamList fields into a JSON object; a null list sends an empty
            // object.
            val body = paramList?.let { Gson().toJsonTree(it).asJsonObject } ?: JsonObject()
            // Errors that are not a RetrofitException reach handleApiError as null.
            compositeDisposable.add(dataManager.joinLiveSessionV3(sessionId, body)
                .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
                .subscribe({ hybridSessionV3LiveData.value = it }, { handleApiError(it as? RetrofitException, null, null) }))
        } else {
            // Each call adds a new subscription, so calling setParamList again sends another
            // request and both results may arrive.
            compositeDisposable.add(dataManager.joinLiveSession(sessionId)
                .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
                .subscribe({ hybridSessionLiveData.value = it }, { handleApiError(it as? RetrofitException, null, null) }))
        }
    }

    /**
     * Only the names not yet granted to the application context go on to PermissionHelper. Asking
     * for camera and microphone with only the camera granted passes just the microphone; with both
     * granted, none are passed.
     */
    fun getMissingPermissions(vararg permissions: String): Array<PermissionEnum> = PermissionHelper.getPermissionEnums(
        *permissions.filter { ContextCompat.checkSelfPermission(app, it) != PackageManager.PERMISSION_GRANTED }.toTypedArray()
    )

    fun isCameraEnabled() = cameraEnabled
    fun setCameraEnabled(enabled: Boolean) { cameraEnabled = enabled }
    fun isMicEnabled() = micEnabled
    fun setMicEnabled(enabled: Boolean) { micEnabled = enabled }
    fun setTutorVideoEnabled(enabled: Boolean) { tutorVideoEnabled = enabled }
    fun setTutorAudioEnabled(enabled: Boolean) { tutorAudioEnabled = enabled }
    fun setCameraFacing(facing: Int) { cameraFacing = facing }
    fun getCameraFacing() = cameraFacing
    fun isPrivateChatEnabled() = privateChatEnabled
    fun setPrivateChatEnabled(enabled: Boolean) { privateChatEnabled = enabled }

    /**
     * The monitor lives here rather than in the screen, so it survives view recreation until
     * onCleared stops it.
     */
    fun setAmplitudeMonitor(monitor: AmplitudeMonitor) { amplitudeMonitor = monitor }
    fun getAmplitudeMonitor() = amplitudeMonitor
    fun setAudioSensor(sensor: AudioAmplitudeSensor) { audioSensor = sensor }
    fun getAudioSensor() = audioSensor

    /**
     * Widened to public, where ViewModel declares it protected, so it can be called from outside.
     * stop() only clears the monitor's thread field; its thread releases the recorder after
     * finishing the read in progress.
     */
    public override fun onCleared() {
        amplitudeMonitor?.stop()
        super.onCleared()
    }
}
