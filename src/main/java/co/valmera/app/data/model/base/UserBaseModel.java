package co.valmera.app.data.model.base;

/** A user as the backend sends it. The is* and permission flags are 0 or 1. */
public class UserBaseModel {

    private Integer id;
    private String name;
    private String email;
    private String mobile;
    private Integer type;
    private String imageUrl;
    private String dob;
    private String bio;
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
}
