// Stand-in for the 100ms live video SDK's HMSTrack, which no registry serves. Called members only: the track's source
// ("regular", "screen") and whether its peer muted it. The stand-in SDK joins nothing and makes no tracks.
package live.hms.video.media.tracks;

public abstract class HMSTrack {
    private String source;
    private boolean isMute;

    public String getSource() {
        return source;
    }

    public boolean isMute() {
        return isMute;
    }
}
