package co.valmera.app.data.model.coupon;

/** The answer to a status change (status) or a delete (deleted) from the coupon list. */
public class CouponStatusResponse {
    public Data data;

    public static class Data {
        public Boolean deleted;
        public String status;
    }
}
