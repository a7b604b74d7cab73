/*
 * Carries what the backend offers to share after an action, as a Parcelable passed between
 * screens: event source, share message, heading colour, a serializable score-card template and the
 * feature name. The parcel constructor reads values in the order writeToParcel writes them,
 * because Parcel is positional. analyticsEventData is not written, so it is null on the receiving
 * copy until it is set again.
 */
package co.valmera.app.ui.common.appSharability.data;

import android.os.Parcel;
import android.os.Parcelable;

/** What the backend offers to share after an action (e.g. a test assigned), handed back to the caller screen. */
public class AppSharingData implements Parcelable {

    private String eventSource;
    // batchtests: a result's score card (its colours, pictures and texts) and the message shared with it
    private String shareMessage;
    private String headingColor;
    private TemplateData templateData;

    /**
     * Must mirror writeToParcel: three strings, the template, then featureName. Adding or moving a
     * field on one side alone misreads every value after it.
     */
    protected AppSharingData(Parcel in) {
        eventSource = in.readString();
        shareMessage = in.readString();
        headingColor = in.readString();
        // readSerializable returns a deserialized template, or null when null was written.
        templateData = (TemplateData) in.readSerializable();
        featureName = in.readString();
    }

    public String getShareMessage() {
        return shareMessage;
    }

    public String getHeadingColor() {
        return headingColor;
    }

    public TemplateData getTemplateData() {
        return templateData;
    }

    // homes: the achievement prompt's feature, and what its share event reports
    private String featureName;
    /**
     * Besides being transient, this field is left out of writeToParcel, so it never crosses a
     * parcel.
     */
    private transient AnalyticsEventData analyticsEventData;

    public String getFeatureName() {
        return featureName;
    }

    public AnalyticsEventData getAnalyticsEventData() {
        return analyticsEventData;
    }

    public void setAnalyticsEventData(AnalyticsEventData analyticsEventData) {
        this.analyticsEventData = analyticsEventData;
    }

    /** The score card's look; the screen adds the organisation's name and logo. */
    public static class TemplateData implements java.io.Serializable {
        /**
         * orgName and orgLogoUrl are the only template fields with setters, so the screen can fill
         * them in; the other fields have getters only.
         */
        private String orgName;
        private String orgLogoUrl;
        private String testBgUrl;
        private String scoreBgUrl;
        private String textColor;
        private String heading;
        private String subHeading;
        private String achievedNumber;

        public String getAchievedNumber() {
            return achievedNumber;
        }

        public void setOrgName(String orgName) {
            this.orgName = orgName;
        }

        public String getOrgName() {
            return orgName;
        }

        public void setOrgLogoUrl(String orgLogoUrl) {
            this.orgLogoUrl = orgLogoUrl;
        }

        public String getOrgLogoUrl() {
            return orgLogoUrl;
        }

        public String getTestBgUrl() {
            return testBgUrl;
        }

        public String getScoreBgUrl() {
            return scoreBgUrl;
        }

        public String getTextColor() {
            return textColor;
        }

        public String getHeading() {
            return heading;
        }

        public String getSubHeading() {
            return subHeading;
        }
    }

    public String getEventSource() {
        return eventSource;
    }

    @Override
    public int describeContents() {
        // 0 because none of the parcelled values is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventSource);
        dest.writeString(shareMessage);
        dest.writeString(headingColor);
        dest.writeSerializable(templateData);
        dest.writeString(featureName);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild the object from a parcel.
     */
    public static final Creator<AppSharingData> CREATOR = new Creator<AppSharingData>() {
        public AppSharingData createFromParcel(Parcel in) {
            return new AppSharingData(in);
        }

        public AppSharingData[] newArray(int size) {
            return new AppSharingData[size];
        }
    };
}
