package co.valmera.app.ui.antmedia.ui.session.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.ui.antmedia.ui.session.CountdownState
import live.hms.video.media.tracks.HMSAudioTrack
import live.hms.video.media.tracks.HMSVideoTrack

/** State of one live class: room, tutor tracks, polls, leaderboard and the student's hand raise. */
class LiveSessionViewModel : ViewModel() {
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

    fun updateParticipant(roomParticipants: RoomParticipants) { participants.value = roomParticipants }

    fun getScreenShareTrack(): MutableLiveData<HMSVideoTrack?> = screenShareTrack
    fun getTutorVideoTrack(): MutableLiveData<HMSVideoTrack?> = tutorVideoTrack
    fun setTutorAudioTrack(track: HMSAudioTrack) { tutorAudioTrack = track }
    fun getTutorVolume(): Double = 1.0

    fun isTutorViewInitialized() = tutorViewInitialized
    fun setTutorViewInitialized(initialized: Boolean) { tutorViewInitialized = initialized }
    fun isRoomConnected() = roomConnected
    fun setRoomConnected(connected: Boolean) { roomConnected = connected }
    fun isTutorMicMuted() = tutorMicMuted
    fun isWaitingForTutor() = liveState == 0
    fun isLiveStarted() = liveState == 1

    fun isOnStage() = onStage
    fun setHandRaiseEnabled(enabled: Boolean) { handRaiseEnabled = enabled }
    fun updateHandRaiseStatus(status: Int) { handRaiseStatus = status }
    fun getHandRaiseId() = handRaiseId
    fun setHandRaiseId(id: String?) { handRaiseId = id }
}
