package co.valmera.app.data.model.coupon;

/** The answer to a change of one coupon: result is set on an update, deleted on a delete. */
public class CouponUpdateResponse {
    public Data data;

    public static class Data {
        public Boolean result;
        public Boolean deleted;
    }
}
