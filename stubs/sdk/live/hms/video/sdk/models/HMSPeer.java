// Stand-in for the 100ms live video SDK's HMSPeer, which no registry serves. Called members only: the peer's id and
// role. The stand-in SDK joins nothing and makes no peers.
package live.hms.video.sdk.models;

public class HMSPeer {
    private String peerID;
    private HMSRole hmsRole;

    public String getPeerID() {
        return peerID;
    }

    public HMSRole getHmsRole() {
        return hmsRole;
    }
}
