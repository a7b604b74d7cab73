package co.valmera.app.data.model.videostore.overview;

import java.util.ArrayList;

/**
 * The price of a course with the bundle courses picked: for each coupon that applies (the first is "no coupon"), its
 * price rows; and the pay button with the amount to pay (paise).
 */
public class CourseCouponsModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private ArrayList<Coupon> couponsList;
        private Label label;

        public ArrayList<Coupon> getCouponsList() {
            return couponsList;
        }

        public Label getLabel() {
            return label;
        }
    }

    public static class Coupon {
        private String code;
        private ArrayList<PriceRow> priceDetails;

        public String getCode() {
            return code;
        }

        public ArrayList<PriceRow> getPriceDetails() {
            return priceDetails;
        }
    }

    public static class PriceRow {
        private String title;
        private long amount;

        public String getTitle() {
            return title;
        }

        public long getAmount() {
            return amount;
        }
    }

    public static class Label {
        private SubmitButton submitButton;

        public SubmitButton getSubmitButton() {
            return submitButton;
        }
    }

    public static class SubmitButton {
        private String text;
        private Long value;

        public String getText() {
            return text;
        }

        public Long getValue() {
            return value;
        }
    }
}
