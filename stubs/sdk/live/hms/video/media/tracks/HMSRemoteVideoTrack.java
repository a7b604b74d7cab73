// Stand-in for the 100ms live video SDK's HMSRemoteVideoTrack, which no registry serves. Called members only: none,
// the session screen only checks a track's type against it. The stand-in SDK makes no tracks.
package live.hms.video.media.tracks;

public class HMSRemoteVideoTrack extends HMSVideoTrack {
}
