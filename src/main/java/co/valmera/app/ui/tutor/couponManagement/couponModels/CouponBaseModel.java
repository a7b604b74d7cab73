package co.valmera.app.ui.tutor.couponManagement.couponModels;

/** The answer for one coupon (its details for editing, or the holder of a code that is taken). */
public class CouponBaseModel {
    public Data data;

    public static class Data {
        public CouponListModel coupon;
    }
}
