package co.valmera.app.data.model.batch.list;

/** Whether a video resource may be played (videoStatus, AppConstants.TriState) with its YouTube key, or why not. */
public class ResourceStatusResponseModel {

    private ResourceStatusData data;
    private String message;
    private String youtubeKey;

    public ResourceStatusData getResourceStatusData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public String getYoutubeKey() {
        return youtubeKey;
    }

    public static class ResourceStatusData {
        private int videoStatus;

        public int getVideoStatus() {
            return videoStatus;
        }
    }
}
