/*
 * Mirrors part of a YouTube video resource as Gson reads it. snippet carries the title, thumbnails
 * and live state, contentDetails carries the duration, and the nested types only hold values.
 */
package co.valmera.app.data.model.resources;

import com.google.gson.annotations.SerializedName;

/** A YouTube video's details: title, medium thumbnail, whether it is live, and its ISO-8601 duration. */
public class YoutubeItem {

    private Snippet snippet;
    private ContentDetails contentDetails;

    public Snippet getSnippet() {
        return snippet;
    }

    public ContentDetails getContentDetails() {
        return contentDetails;
    }

    /**
     * liveBroadcastContent is a plain string, so a caller compares it with LIVE.getValue() or
     * NONE.getValue(); any other string matches neither constant.
     */
    public enum LIVE_VIDEO_OPTIONS {
        LIVE("live"), NONE("none");

        private final String value;

        LIVE_VIDEO_OPTIONS(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static class Snippet {
        private String title;
        private Thumbnails thumbnails;
        private String liveBroadcastContent;

        public String getTitle() {
            return title;
        }

        /**
         * The only setter in the class, letting the title be replaced after parsing.
         */
        public void setTitle(String title) {
            this.title = title;
        }

        public Thumbnails getThumbnails() {
            return thumbnails;
        }

        public String getLiveBroadcastContent() {
            return liveBroadcastContent;
        }
    }

    public static class Thumbnails {
        /**
         * Gson fills mediumVal from the JSON key "medium"; other thumbnail sizes in the answer are
         * ignored.
         */
        @SerializedName("medium")
        private Thumbnail mediumVal;

        public Thumbnail getMediumVal() {
            return mediumVal;
        }
    }

    public static class Thumbnail {
        private String url;

        public String getUrl() {
            return url;
        }
    }

    public static class ContentDetails {
        private String duration;

        public String getDuration() {
            return duration;
        }
    }
}
