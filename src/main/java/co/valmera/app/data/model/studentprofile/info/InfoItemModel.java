/*
 * Carries one profile field as a Parcelable, nested inside InfoAdapterModel's list. writeToParcel
 * writes nine fields in a fixed order, and the Parcel constructor reads them back in the same
 * order. value, uploadFile and paymentMethodKey have setters, so they can change in place after
 * the object is built, while the other fields keep the values they were read with.
 */
package co.valmera.app.data.model.studentprofile.info;

import android.os.Parcel;
import android.os.Parcelable;

/** One field of a profile section: its key, label, value, form type (AppConstants.FormFieldType) and checks. */
public class InfoItemModel implements Parcelable {

    private String key;
    private String subSectionName;
    private String value;
    private String type;
    private String regularExpression;
    /**
     * isMandatory and isValueEditable are int flags, and their getters return the int itself, so
     * callers compare them with a number.
     */
    private int isMandatory;
    /**
     * uploadFile is the only boolean field and crosses the Parcel as an int.
     */
    private boolean uploadFile;
    private String paymentMethodKey;
    private int isValueEditable;

    /**
     * A field added here must be read at the same position writeToParcel writes it, or every later
     * read shifts.
     */
    protected InfoItemModel(Parcel in) {
        key = in.readString();
        subSectionName = in.readString();
        value = in.readString();
        type = in.readString();
        regularExpression = in.readString();
        isMandatory = in.readInt();
        // Only exactly 1 reads back as true; writeToParcel emits 1 or 0, so a round trip keeps the
        // value.
        uploadFile = in.readInt() == 1;
        paymentMethodKey = in.readString();
        isValueEditable = in.readInt();
    }

    public String getKey() {
        return key;
    }

    public String getSubSectionName() {
        return subSectionName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getRegularExpression() {
        return regularExpression;
    }

    public int isMandatory() {
        return isMandatory;
    }

    public boolean isUploadFile() {
        return uploadFile;
    }

    public void setUploadFile(boolean uploadFile) {
        this.uploadFile = uploadFile;
    }

    /** 1 when the user may change the value in the edit screen. */
    public int isValueEditable() {
        return isValueEditable;
    }

    public String getPaymentMethodKey() {
        return paymentMethodKey;
    }

    public void setPaymentMethodKey(String paymentMethodKey) {
        this.paymentMethodKey = paymentMethodKey;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(subSectionName);
        dest.writeString(value);
        dest.writeString(type);
        dest.writeString(regularExpression);
        dest.writeInt(isMandatory);
        dest.writeInt(uploadFile ? 1 : 0);
        dest.writeString(paymentMethodKey);
        dest.writeInt(isValueEditable);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InfoItemModel> CREATOR = new Creator<InfoItemModel>() {
        @Override
        public InfoItemModel createFromParcel(Parcel in) {
            return new InfoItemModel(in);
        }

        @Override
        public InfoItemModel[] newArray(int size) {
            return new InfoItemModel[size];
        }
    };
}
