// Stand-in for the 100ms live video SDK's HMSTrackUpdate, which no registry serves. Called members only: the two
// updates the session screen handles. The stand-in SDK sends no updates.
package live.hms.video.sdk.models.enums;

public enum HMSTrackUpdate {
    TRACK_ADDED,
    TRACK_REMOVED
}
