/*
 * Carries a saved video's id, title, video and thumbnail addresses, share text and category
 * between components as a Parcelable. All six fields are strings, written and read in one fixed
 * order. There are no setters, so in this code only the parcel constructor assigns them.
 */
package co.valmera.app.data.model.grow.videos;

import android.os.Parcel;
import android.os.Parcelable;

/** One of the tutor's saved grow videos: made from a template, played, shared, downloaded or deleted. */
public class MyVideoTemplateModel implements Parcelable {

    private String videoId;
    private String videoTitle;
    private String videoUrl;
    private String thumbnailUrl;
    private String shareText;
    private String categoryType;

    public MyVideoTemplateModel() {
    }

    /**
     * Reads the six strings in writeToParcel's order. Swapping two lines would, for example, put
     * the thumbnail address into videoUrl.
     */
    protected MyVideoTemplateModel(Parcel in) {
        videoId = in.readString();
        videoTitle = in.readString();
        videoUrl = in.readString();
        thumbnailUrl = in.readString();
        shareText = in.readString();
        categoryType = in.readString();
    }

    public static final Creator<MyVideoTemplateModel> CREATOR = new Creator<MyVideoTemplateModel>() {
        @Override
        public MyVideoTemplateModel createFromParcel(Parcel in) {
            return new MyVideoTemplateModel(in);
        }

        @Override
        public MyVideoTemplateModel[] newArray(int size) {
            return new MyVideoTemplateModel[size];
        }
    };

    public String getVideoId() {
        return videoId;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getShareText() {
        return shareText;
    }

    public String getCategoryType() {
        return categoryType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must mirror the parcel constructor, field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(videoId);
        dest.writeString(videoTitle);
        dest.writeString(videoUrl);
        dest.writeString(thumbnailUrl);
        dest.writeString(shareText);
        dest.writeString(categoryType);
    }
}
