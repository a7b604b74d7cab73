// Stand-in for the 100ms live video SDK's HMSException, which no registry serves. Called members only: the description
// the session listeners log. The stand-in SDK never makes one.
package live.hms.video.error;

public class HMSException extends Exception {
    private String description;

    public String getDescription() {
        return description;
    }
}
