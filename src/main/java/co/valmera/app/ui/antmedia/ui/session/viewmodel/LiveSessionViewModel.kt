package co.valmera.app.ui.antmedia.ui.session.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import android.app.Application
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.ui.antmedia.ui.session.CountdownState
import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import live.hms.video.media.tracks.HMSAudioTrack
import live.hms.video.media.tracks.HMSVideoTrack

/** State of one live class: room, tutor tracks, polls, leaderboard and the student's hand raise. */
class LiveSessionViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {
    private val leaderBoard = MutableLiveData<ArrayList<String>>()
    private val countdownState = MutableLiveData<CountdownState>()
    private val participants = MutableLiveData<RoomParticipants>()
    private val screenShareTrack = MutableLiveData<HMSVideoTrack?>()
    private val tutorVideoTrack = MutableLiveData<HMSVideoTrack?>()
    private var tutorAudioTrack: HMSAudioTrack? = null
    private var tutorViewInitialized = false
    private var roomConnected = false
    private var tutorMicMuted = false
    private var onStage = false
    private var handRaiseEnabled = true
    private var handRaiseStatus: Int? = null
    private var handRaiseId: String? = null

    /** 0 while waiting for the tutor, 1 once the class is live. */
    var liveState = 0

    fun getLeaderBoardLiveData(): LiveData<ArrayList<String>> = leaderBoard
    fun setLeaderBoard(list: ArrayList<String>) { leaderBoard.value = list }

    fun getCountdownLiveData(): LiveData<CountdownState> = countdownState
    fun setCountdownState(state: CountdownState) { countdownState.value = state }

    /** A participant moved to the stage speaks with the tutor; moved back, they are a student again. */
    fun updateParticipant(roomParticipants: RoomParticipants) {
        participants.value = roomParticipants
        onStage = roomParticipants.role == "stage"
    }

    fun getScreenShareTrack(): MutableLiveData<HMSVideoTrack?> = screenShareTrack
    fun getTutorVideoTrack(): MutableLiveData<HMSVideoTrack?> = tutorVideoTrack
    fun setTutorAudioTrack(track: HMSAudioTrack) {
        tutorAudioTrack = track
        tutorMicMuted = track.isMute
    }

    /** Silent while there is no tutor audio or the tutor's mic is muted; lower while the student is on stage. */
    fun getTutorVolume(): Double = when {
        tutorAudioTrack == null || tutorMicMuted -> 0.0
        onStage -> STAGE_VOLUME
        else -> 1.0
    }

    fun isTutorViewInitialized() = tutorViewInitialized
    fun setTutorViewInitialized(initialized: Boolean) { tutorViewInitialized = initialized }
    fun isRoomConnected() = roomConnected
    fun setRoomConnected(connected: Boolean) { roomConnected = connected }
    fun isTutorMicMuted() = tutorMicMuted
    fun setTutorMicMuted(muted: Boolean) { tutorMicMuted = muted }
    fun isWaitingForTutor() = liveState == 0
    fun isLiveStarted() = liveState == 1

    fun isOnStage() = onStage
    fun setHandRaiseEnabled(enabled: Boolean) { handRaiseEnabled = enabled }
    fun updateHandRaiseStatus(status: Int) { handRaiseStatus = status }
    fun getHandRaiseId() = handRaiseId
    fun setHandRaiseId(id: String?) { handRaiseId = id }

    /** The class as the room knows it; events are reported to the server for it. */
    var sessionId = -1

    private val room = MutableLiveData<Resource<JoinHMSSessionResponseModel>>()
    fun getRoomLiveData(): LiveData<Resource<JoinHMSSessionResponseModel>> = room

    /** Asks the server for the class's room and a token to enter it; a student of another batch or course is refused. */
    fun joinRoom() {
        if (sessionId <= 0) return
        compositeDisposable.add(dataManager.joinLiveSession(sessionId)
            .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({ room.value = Resource.success(it) }, { room.value = Resource.error(it) }))
    }

    /** Tells the server what happened in the class: "START", "END", a hand raise. */
    fun sendEvent(event: String) {
        if (sessionId <= 0) return
        compositeDisposable.add(dataManager.sendLiveEvent(sessionId, event)
            .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({}, { it.printStackTrace() }))
    }

    companion object {
        const val STAGE_VOLUME = 0.5
    }
}
