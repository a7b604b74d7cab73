/*
 * Parses the blocked-package lists into two string lists.
 */
package co.valmera.app.data.model.util;

import java.util.ArrayList;

/** {"data": {"blockedPackages": [...], "cmsBlockedPackages": [...]}}: Android package names. */
public class BlockedPackagesResponseModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * Both lists start empty, so an instance built without setting them reads as empty rather
         * than null.
         */
        private ArrayList<String> blockedPackages = new ArrayList<>();
        private ArrayList<String> cmsBlockedPackages = new ArrayList<>();

        public ArrayList<String> getBlockedPackages() {
            return blockedPackages;
        }

        public ArrayList<String> getCmsBlockedPackages() {
            return cmsBlockedPackages;
        }
    }
}
