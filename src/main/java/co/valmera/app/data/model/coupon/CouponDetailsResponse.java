/*
 * Mirrors the coupon details answer as plain public fields with no logic. Data holds the header
 * texts, dates and code; Text gives a string with its colour, type and key; Code pairs a label
 * with the code; Count is one label and value.
 */
package co.valmera.app.data.model.coupon;

import java.util.List;

/** A coupon as the details screen shows it: texts with their colours, and six label/value counts. */
public class CouponDetailsResponse {
    public Data data;

    public static class Data {
        public String discountValue;
        public Text usedBy;
        public String percentOff;
        public String highlighterTitle;
        public String title;
        public Text couponType;
        public Text status;
        public String description;
        public Code couponCode;
        public List<Count> counts;
        public String startDate;
        public String endDate;
    }

    public static class Text {
        public String text;
        public String color;
        public String type;
        public String key;
    }

    public static class Code {
        public String label;
        public String code;
    }

    public static class Count {
        public String label;
        public String value;
    }
}
