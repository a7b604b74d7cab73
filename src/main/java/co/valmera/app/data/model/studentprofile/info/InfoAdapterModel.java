/*
 * Carries one profile section as a Parcelable. writeToParcel writes the names, the edit flag, the
 * optional DescriptionEmblem and the field list, and the Parcel constructor reads them back in
 * that order. DescriptionEmblem is not Parcelable, so its three strings are written inline behind
 * a presence flag. The list of InfoItemModel fields goes through that class's own CREATOR.
 */
package co.valmera.app.data.model.studentprofile.info;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/** A section of a profile tab (basic info, bank details, documents...): its name, note and fields. */
public class InfoAdapterModel implements Parcelable {

    private String sectionName;
    private String sectionNameToShow;
    private int isEditable;
    private DescriptionEmblem descriptionEmblem;
    private ArrayList<InfoItemModel> subSections;

    protected InfoAdapterModel(Parcel in) {
        sectionName = in.readString();
        sectionNameToShow = in.readString();
        isEditable = in.readInt();
        // The three strings follow only when the flag is exactly 1; with 0 the emblem stays null
        // and the next read is the field list. For example, a section without an emblem writes 0
        // and then its list, and reading three strings anyway would consume the list's data.
        if (in.readInt() == 1) {
            descriptionEmblem = new DescriptionEmblem();
            // These private fields of DescriptionEmblem can be set directly here because both
            // classes sit in the same top-level class.
            descriptionEmblem.text = in.readString();
            descriptionEmblem.textColor = in.readString();
            descriptionEmblem.backgroundColor = in.readString();
        }
        subSections = in.createTypedArrayList(InfoItemModel.CREATOR);
    }

    public String getSectionName() {
        return sectionName;
    }

    public String getSectionNameToShow() {
        return sectionNameToShow;
    }

    public int getIsEditable() {
        return isEditable;
    }

    public DescriptionEmblem getDescriptionEmblem() {
        return descriptionEmblem;
    }

    public ArrayList<InfoItemModel> getSubSections() {
        return subSections;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sectionName);
        dest.writeString(sectionNameToShow);
        dest.writeInt(isEditable);
        // The flag is written before the strings so the reader knows whether they follow; this
        // flag and the if below must stay in step with the constructor's check.
        dest.writeInt(descriptionEmblem == null ? 0 : 1);
        if (descriptionEmblem != null) {
            dest.writeString(descriptionEmblem.text);
            dest.writeString(descriptionEmblem.textColor);
            dest.writeString(descriptionEmblem.backgroundColor);
        }
        dest.writeTypedList(subSections);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InfoAdapterModel> CREATOR = new Creator<InfoAdapterModel>() {
        @Override
        public InfoAdapterModel createFromParcel(Parcel in) {
            return new InfoAdapterModel(in);
        }

        @Override
        public InfoAdapterModel[] newArray(int size) {
            return new InfoAdapterModel[size];
        }
    };

    /** A note shown above the section's fields, in its own colours. */
    public static class DescriptionEmblem {
        private String text;
        private String textColor;
        private String backgroundColor;

        public String getText() {
            return text;
        }

        public String getTextColor() {
            return textColor;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }
    }
}
