package co.valmera.app.ui.tutor.couponManagement.couponModels;

import java.util.List;

/** One page of the tutor's coupons with the total count of the search. */
public class CouponListingBaseModel {
    public Data data;

    public static class Data {
        public Integer totalCount;
        public List<CouponListingModel> coupons;
    }
}
