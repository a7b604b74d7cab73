/*
 * Applies one track add or remove event from the video SDK to the live session activity and its
 * view model. An add resets and refreshes poll state, ends the waiting-for-tutor display, and
 * marks the tutor view initialized once. It then routes screen-share video, or tutor camera video
 * and audio, into the view model. A remove posts null to the matching LiveData, and any other
 * update kind does nothing.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.util.Log
import android.view.View
import live.hms.video.media.tracks.HMSAudioTrack
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import co.valmera.app.utils.Logger

class TrackUpdateCoroutine(
    private val update: HMSTrackUpdate,
    private val activity: LiveSessionActivity,
    private val track: HMSTrack,
    private val peer: HMSPeer
) {

    fun run() {
        if (update == HMSTrackUpdate.TRACK_ADDED) {
            activity.apply {
                resetPollState()
                handleTrackAdded()
                refreshPolls()
                // When still waiting for the tutor, any added track ends the wait:
                // resetLiveState(1) runs and both waiting views are removed from layout.
                if (mLiveSessionViewModel.isWaitingForTutor()) {
                    resetLiveState(1)
                    binding?.llWaiting?.visibility = View.GONE
                    binding?.tvWaiting?.visibility = View.GONE
                }

                // Guarded by the view model flag, so clearPendingState runs only while the tutor
                // view is reported as uninitialized.
                if (!mLiveSessionViewModel.isTutorViewInitialized()) {
                    Logger.d("@@LiveSessionActivity", "initing tutor surfaceview")
                    clearPendingState()
                    mLiveSessionViewModel.setTutorViewInitialized(true)
                }

                // Screen-source tracks are routed whatever the peer's role; only video is posted,
                // and screen audio is just logged.
                if (track.source == "screen") {
                    Logger.d("@@LiveSessionActivity",
                        "onTrackUpdate: TRACK_ADDED: SCREEN: condition check:v: ${track is HMSVideoTrack}; a: ${
                            track is HMSAudioTrack
                        }; rv: ${track is HMSRemoteVideoTrack}; ra: ${track is HMSRemoteAudioTrack}; ")
                    if (track is HMSVideoTrack) {
                        // postValue can be called from any thread; observers receive the track
                        // later on the main thread.
                        mLiveSessionViewModel.getScreenShareTrack().postValue(track)
                        Log.i("@@LiveSessionActivity", "onTrackUpdate: adding screen track: 1")
                    }
                } else {
                    // Camera video is taken only from a peer whose role name is exactly "tutor";
                    // other roles' tracks are not stored.
                    if (peer.hmsRole.name == "tutor" && track is HMSVideoTrack) {
                        Logger.d("@@LiveSessionActivity", "onTrackUpdate: TRACK_ADDED: ${track.source}")
                        mLiveSessionViewModel.getTutorVideoTrack().postValue(track)
                    }
                    // The audio track is stored and cast to the remote type so the view model's
                    // tutor volume is applied as soon as it arrives.
                    if (peer.hmsRole.name == "tutor" && track is HMSAudioTrack) {
                        mLiveSessionViewModel.setTutorAudioTrack(track)
                        (track as HMSRemoteAudioTrack).setVolume(mLiveSessionViewModel.getTutorVolume())
                    }
                }
            }
        } else if (update == HMSTrackUpdate.TRACK_REMOVED) {
            Logger.d("@@LiveSessionActivity", "onTrackUpdate: TRACK_REMOVED; source: ${track.source}")
            // Screen video is cleared for any peer, but camera video only when its source is
            // "regular" and the peer is a tutor.
            if (track.source == "screen" && track is HMSVideoTrack) {
                activity.mLiveSessionViewModel.getScreenShareTrack().postValue(null)
            } else if (track.source == "regular" && track is HMSVideoTrack && peer.hmsRole.name == "tutor") {
                activity.mLiveSessionViewModel.getTutorVideoTrack().postValue(null)
            }
        }
    }
}
