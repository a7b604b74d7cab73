package co.valmera.app.ui.tutor.couponManagement.couponModels;

/** One coupon as stored: what the create steps send and what the edit steps prefill from. */
public class CouponListModel {
    public String couponType;
    public String name;
    public String code;
    public Boolean applicableToAllCourses;
    public Integer totalLimit;
    public Integer userLimit;
    public Boolean visible;
    public String discountType;
    public Boolean active;
    public Float amount;
    public String startDateTime;
    public String endDateTime;
    public Float minimumCartValueAllowed;
    public Float maxAmount;
}
