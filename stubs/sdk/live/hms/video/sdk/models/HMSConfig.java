// Stand-in for the 100ms live video SDK's HMSConfig, which no registry serves. Called members only: the name and the
// room token a peer joins with.
package live.hms.video.sdk.models;

public class HMSConfig {
    private final String userName;
    private final String authtoken;

    public HMSConfig(String userName, String authtoken) {
        this.userName = userName;
        this.authtoken = authtoken;
    }
}
