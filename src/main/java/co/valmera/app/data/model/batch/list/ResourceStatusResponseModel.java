/*
 * Holds a batch video's playback status: a message, a video key and a nested status object, each
 * read through a getter.
 */
package co.valmera.app.data.model.batch.list;

/** Whether a batch video may be played: {message, youtubeKey, resourceStatusData: {videoStatus 1/0}}. */
public class ResourceStatusResponseModel {

    private String message;
    private String youtubeKey;
    private ResourceStatusData resourceStatusData;

    public String getMessage() {
        return message;
    }

    public String getYoutubeKey() {
        return youtubeKey;
    }

    public ResourceStatusData getResourceStatusData() {
        return resourceStatusData;
    }

    public static class ResourceStatusData {
        /**
         * Boxed, so it can be null; unboxing it into an int without a null check throws
         * NullPointerException.
         */
        private Integer videoStatus;

        public Integer getVideoStatus() {
            return videoStatus;
        }
    }
}
