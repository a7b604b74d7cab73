// Stand-in for the 100ms live video SDK's HMSSDK, which no registry serves. Called members only: joining a room with
// its token, leaving it, the local peer, the room's roles and changing a peer's role. It connects to no room: it joins
// nothing, has no local peer or roles and calls no listener back.
package live.hms.video.sdk;

import java.util.Collections;
import java.util.List;

import live.hms.video.sdk.models.HMSConfig;
import live.hms.video.sdk.models.HMSPeer;
import live.hms.video.sdk.models.HMSRole;

public class HMSSDK {

    public void join(HMSConfig config, HMSUpdateListener listener) {
    }

    public void leave(HMSActionResultListener listener) {
    }

    public HMSPeer getLocalPeer() {
        return null;
    }

    public List<HMSRole> getRoles() {
        return Collections.emptyList();
    }

    public void changeRoleOfPeer(HMSPeer peer, HMSRole role, boolean force, HMSActionResultListener listener) {
    }
}
