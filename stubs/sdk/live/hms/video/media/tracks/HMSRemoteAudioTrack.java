// Stand-in for the 100ms live video SDK's HMSRemoteAudioTrack, which no registry serves. Called members only: the
// volume the session screen sets, which it only keeps. The stand-in SDK makes no tracks.
package live.hms.video.media.tracks;

public class HMSRemoteAudioTrack extends HMSAudioTrack {
    private double volume;

    public void setVolume(double volume) {
        this.volume = volume;
    }
}
