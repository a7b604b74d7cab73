/*
 * Groups the overview's nested types; the outer class itself has no fields, and
 * OverViewCourseModel is the root that ties details, price and states together.
 */
package co.valmera.app.data.model.videostore.overview;

import java.util.ArrayList;

/** A store course's overview as the purchase screens get it: details, price and the states a buyer picks from. */
public class GetOverviewModel {

    public static class OverViewCourseModel {
        /**
         * None of these is initialised, so each may be null when absent.
         */
        private OverviewCourseDetailModel details;
        private PriceDetails priceDetails;
        private ArrayList<States> states;

        public OverviewCourseDetailModel getDetails() {
            return details;
        }

        public PriceDetails getPriceDetails() {
            return priceDetails;
        }

        public ArrayList<States> getStates() {
            return states;
        }
    }

    public static class OverviewCourseDetailModel {
        private int id;
        private String name;
        private String description;
        /**
         * label and tag share the Label type, each a text with an icon address.
         */
        private Label label;
        /**
         * discount is a float here, while the amounts in PriceDetails are whole longs.
         */
        private float discount;
        private Label tag;
        private String thumbnail;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public Label getLabel() {
            return label;
        }

        public float getDiscount() {
            return discount;
        }

        public Label getTag() {
            return tag;
        }

        public String getThumbnail() {
            return thumbnail;
        }
    }

    public static class Label {
        private String text;
        private String iconUrl;

        public String getText() {
            return text;
        }

        public String getIconUrl() {
            return iconUrl;
        }
    }

    public static class PriceDetails {
        /**
         * Whole-number amounts as longs, in whatever unit the backend sends, with no conversion
         * here.
         */
        private long coursePrice;
        private long totalAmount;

        public long getCoursePrice() {
            return coursePrice;
        }

        public long getTotalAmount() {
            return totalAmount;
        }
    }

    public static class States {
        private String name;

        /**
         * A States can be built blank, leaving name null, or with a name given directly.
         */
        public States() {
        }

        public States(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
