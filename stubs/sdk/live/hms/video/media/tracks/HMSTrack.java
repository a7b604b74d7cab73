// Stand-in for the 100ms live video SDK's HMSTrack, which no registry serves. Called members only: the track's source
// ("regular", "screen"). The stand-in SDK joins nothing and makes no tracks.
package live.hms.video.media.tracks;

public abstract class HMSTrack {
    private String source;

    public String getSource() {
        return source;
    }
}
