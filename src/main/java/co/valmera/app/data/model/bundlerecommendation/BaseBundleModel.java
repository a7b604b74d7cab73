/*
 * Holds the list of recommended bundle courses, each with its id, name, description, price and
 * thumbnail, all read through getters only.
 */
package co.valmera.app.data.model.bundlerecommendation;

import java.util.ArrayList;

/** The courses recommended to buy together with a store course. Prices are in paise. */
public class BaseBundleModel {

    private ArrayList<BundleCourse> bundleCourses;

    public ArrayList<BundleCourse> getBundleCourses() {
        return bundleCourses;
    }

    public static class BundleCourse {
        private int id;
        private String name;
        private String description;
        /**
         * Kept as a long amount in paise, so divide by 100 for rupees: 49900 is 499.00.
         */
        private long price;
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

        public long getPrice() {
            return price;
        }

        public String getThumbnail() {
            return thumbnail;
        }
    }
}
