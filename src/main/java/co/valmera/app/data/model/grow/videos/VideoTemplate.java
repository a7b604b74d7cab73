/*
 * Holds a template's id, its preview address and the name of the screen its edit action opens. It
 * moves between components as a Parcelable of three strings in a fixed order.
 */
package co.valmera.app.data.model.grow.videos;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A grow video template: its preview, and the screen its edit button opens (templateFormScreen "batchScreen" or
 * "courseScreen" picks a recipient first; any other fills the template's form).
 */
public class VideoTemplate implements Parcelable {

    private String templateId;
    private String previewURL;
    /**
     * There is no setter and no default, so the value is null unless the data or a parcel supplies
     * one.
     */
    private String templateFormScreen;

    public VideoTemplate() {
    }

    /**
     * Reads templateId, previewURL and templateFormScreen in the order writeToParcel writes them.
     */
    protected VideoTemplate(Parcel in) {
        templateId = in.readString();
        previewURL = in.readString();
        templateFormScreen = in.readString();
    }

    public static final Creator<VideoTemplate> CREATOR = new Creator<VideoTemplate>() {
        @Override
        public VideoTemplate createFromParcel(Parcel in) {
            return new VideoTemplate(in);
        }

        @Override
        public VideoTemplate[] newArray(int size) {
            return new VideoTemplate[size];
        }
    };

    public String getTemplateId() {
        return templateId;
    }

    public String getPreviewURL() {
        return previewURL;
    }

    public String getTemplateFormScreen() {
        return templateFormScreen;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(templateId);
        dest.writeString(previewURL);
        dest.writeString(templateFormScreen);
    }
}
