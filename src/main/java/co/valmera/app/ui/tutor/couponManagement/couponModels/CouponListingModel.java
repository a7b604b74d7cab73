/*
 * Holds one row of the coupon list as public fields, with nested status, type and code objects;
 * the adapter reads the title, code, discount text, and the status text and colour.
 */
package co.valmera.app.ui.tutor.couponManagement.couponModels;

/** A row of the coupon list. */
public class CouponListingModel {
    public String title;
    public String discountValue;
    public Status couponStatus;
    public Type couponType;
    public Code couponCode;
    public String description;
    public Integer isEditable;

    public static class Status {
        public String status;
        public String text;
        public String color;
    }

    public static class Type {
        public String type;
    }

    public static class Code {
        public String code;
    }
}
