// Stand-in for the 100ms live video SDK's peer role, which no registry serves. Called members only: its name. The
// stand-in SDK makes no roles.
package live.hms.video.sdk.models;

public class HMSRole {
    private String name;

    public String getName() {
        return name;
    }
}
