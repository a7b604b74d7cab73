/*
 * Holds a user record as the server delivers it and parcels it between screens. Every field is
 * boxed and goes through writeValue and readValue, so a field the server left out stays null on
 * both sides of the parcel. The parcel constructor reads seventeen values in the same order
 * writeToParcel writes them. Only id, name, email, mobile and type have setters.
 */
package co.valmera.app.data.model.base;

/** A user as the backend sends it. The is* and permission flags are 0 or 1. */
public class UserBaseModel implements android.os.Parcelable {

    /**
     * Boxed, so getId may return null; code that unboxes it into an int throws
     * NullPointerException for a user without an id.
     */
    private Integer id;
    private String name;
    private String email;
    private String mobile;
    /**
     * type is an Integer whose values this class does not define; compare it with equals or after
     * a null check.
     */
    private Integer type;
    private String imageUrl;
    private String dob;
    private String bio;
    /**
     * The flags below are 0 or 1 when present and null when absent; a check such as
     * getIsSubAdmin() == 1 unboxes and throws on null, so test for null first.
     */
    private Integer isSubAdmin;
    private Integer isRenewalPending;
    private Integer diySubadmin;
    private Integer batchFullPermission;
    private Integer courseFullPermission;
    private Integer freeMaterialEnabled;
    private Integer isDiySubAdminSettingEnabled;
    private Integer isDiySubAdminPremiumStatus;
    private Integer signedUp;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDob() {
        return dob;
    }

    public String getBio() {
        return bio;
    }

    public Integer getIsSubAdmin() {
        return isSubAdmin;
    }

    public Integer getIsRenewalPending() {
        return isRenewalPending;
    }

    public Integer getDiySubadmin() {
        return diySubadmin;
    }

    public Integer getBatchFullPermission() {
        return batchFullPermission;
    }

    public Integer getCourseFullPermission() {
        return courseFullPermission;
    }

    public Integer getFreeMaterialEnabled() {
        return freeMaterialEnabled;
    }

    public Integer getIsDiySubAdminSettingEnabled() {
        return isDiySubAdminSettingEnabled;
    }

    public Integer getIsDiySubAdminPremiumStatus() {
        return isDiySubAdminPremiumStatus;
    }

    public Integer getSignedUp() {
        return signedUp;
    }

    public UserBaseModel() {
    }

    protected UserBaseModel(android.os.Parcel in) {
        // Each cast assumes the matching writeValue put that type there; reordering either side
        // gives a ClassCastException where types differ, or silently swapped values where they
        // match.
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        // Strings also travel through writeValue, which stores a type tag before each value, so
        // they are read with readValue as well, matching the writes.
        name = (String) in.readValue(String.class.getClassLoader());
        email = (String) in.readValue(String.class.getClassLoader());
        mobile = (String) in.readValue(String.class.getClassLoader());
        type = (Integer) in.readValue(Integer.class.getClassLoader());
        imageUrl = (String) in.readValue(String.class.getClassLoader());
        dob = (String) in.readValue(String.class.getClassLoader());
        bio = (String) in.readValue(String.class.getClassLoader());
        isSubAdmin = (Integer) in.readValue(Integer.class.getClassLoader());
        isRenewalPending = (Integer) in.readValue(Integer.class.getClassLoader());
        diySubadmin = (Integer) in.readValue(Integer.class.getClassLoader());
        batchFullPermission = (Integer) in.readValue(Integer.class.getClassLoader());
        courseFullPermission = (Integer) in.readValue(Integer.class.getClassLoader());
        freeMaterialEnabled = (Integer) in.readValue(Integer.class.getClassLoader());
        isDiySubAdminSettingEnabled = (Integer) in.readValue(Integer.class.getClassLoader());
        isDiySubAdminPremiumStatus = (Integer) in.readValue(Integer.class.getClassLoader());
        signedUp = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        // Kept in the same order as the reads in the parcel constructor; a new field has to be
        // added at the same position in both.
        dest.writeValue(id);
        dest.writeValue(name);
        dest.writeValue(email);
        dest.writeValue(mobile);
        dest.writeValue(type);
        dest.writeValue(imageUrl);
        dest.writeValue(dob);
        dest.writeValue(bio);
        dest.writeValue(isSubAdmin);
        dest.writeValue(isRenewalPending);
        dest.writeValue(diySubadmin);
        dest.writeValue(batchFullPermission);
        dest.writeValue(courseFullPermission);
        dest.writeValue(freeMaterialEnabled);
        dest.writeValue(isDiySubAdminSettingEnabled);
        dest.writeValue(isDiySubAdminPremiumStatus);
        dest.writeValue(signedUp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this static field by name when rebuilding a user from a parcel; it hands the
     * parcel to the constructor above.
     */
    public static final Creator<UserBaseModel> CREATOR = new Creator<UserBaseModel>() {
        @Override
        public UserBaseModel createFromParcel(android.os.Parcel in) {
            return new UserBaseModel(in);
        }

        @Override
        public UserBaseModel[] newArray(int size) {
            return new UserBaseModel[size];
        }
    };
}
