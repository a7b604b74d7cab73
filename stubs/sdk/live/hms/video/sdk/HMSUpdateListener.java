// Stand-in for the 100ms live video SDK's HMSUpdateListener, which no registry serves. Called members only: the
// updates the live room handles. The stand-in SDK joins nothing and never calls it.
package live.hms.video.sdk;

import live.hms.video.error.HMSException;
import live.hms.video.media.tracks.HMSTrack;
import live.hms.video.sdk.models.HMSPeer;
import live.hms.video.sdk.models.enums.HMSTrackUpdate;
import live.hms.video.sessionstore.HmsSessionStore;

public interface HMSUpdateListener {
    void onTrackUpdate(HMSTrackUpdate type, HMSTrack track, HMSPeer peer);

    void onSessionStoreAvailable(HmsSessionStore sessionStore);

    void onError(HMSException error);
}
