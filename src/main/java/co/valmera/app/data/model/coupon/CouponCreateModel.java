/*
 * Gathers the fields of one coupon across several steps before it is sent. Boxed types such as
 * Boolean, Integer and Float let a field stay null until its step fills it, which a primitive
 * could not show. Some fields are public and set directly; the rest are private with setters only.
 */
package co.valmera.app.data.model.coupon;

import java.util.List;

/** The coupon being created or edited, filled step by step and sent by the last step. */
public class CouponCreateModel {
    public String name;
    public String code;
    public String couponType;
    public Boolean applicableToAllStudents;
    public Boolean applicableToAllCourses;
    public Integer totalLimit;
    public Integer userLimit;
    /**
     * These private fields have no getters, so other classes can set them but cannot read them
     * back from this object.
     */
    private Boolean visible;
    private String discountType;
    private String creditMode;
    private Float amount;
    private Float maxAmount;
    private String startDateTime;
    private String endDateTime;
    private Float minimumCartValueAllowed;
    private Boolean active;
    public List<Integer> courseIds;
    public List<Integer> studentIds;

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public void setCreditMode(String creditMode) {
        this.creditMode = creditMode;
    }

    public void setAmount(Float amount) {
        this.amount = amount;
    }

    public void setMaxAmount(Float maxAmount) {
        this.maxAmount = maxAmount;
    }

    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }

    public void setEndDateTime(String endDateTime) {
        this.endDateTime = endDateTime;
    }

    public void setMinimumCartValueAllowed(Float minimumCartValueAllowed) {
        this.minimumCartValueAllowed = minimumCartValueAllowed;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
