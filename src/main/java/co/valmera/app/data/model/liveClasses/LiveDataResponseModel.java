/*
 * Wraps, under data, the starting values for the live-class form of one entity. Data's getters
 * return fields as parsed, except getRechargeMessage, which never returns null. LiveCardPromo
 * describes an optional promo card with its background colour, text, icon and deeplink.
 */
package co.valmera.app.data.model.liveClasses;

import co.valmera.app.data.model.common.deeplink.DeeplinkModel;

/** What the live-class form starts from for an entity: a title, the students it reaches, credits and assignees. */
public class LiveDataResponseModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String prefilledTitle;
        /**
         * The empty default covers a response that omits the key. An explicit null in the response
         * still sets the field to null, which is why the getter maps null back to an empty string.
         */
        private String rechargeMessage = "";
        /**
         * Boxed, like the other Integer fields here, so an absent value stays null rather than 0.
         * Callers must check for null before unboxing.
         */
        private Integer maxStudents;
        private LiveCardPromo liveCardPromo;
        private AssigneeData defaultAssignee;
        private AssigneeData currentUser;
        private Integer isglobalFolderEnabled;

        public String getPrefilledTitle() {
            return prefilledTitle;
        }

        public String getRechargeMessage() {
            return rechargeMessage == null ? "" : rechargeMessage;
        }

        public Integer getMaxStudents() {
            return maxStudents;
        }

        public LiveCardPromo getLiveCardPromo() {
            return liveCardPromo;
        }

        public AssigneeData getDefaultAssignee() {
            return defaultAssignee;
        }

        public AssigneeData getCurrentUser() {
            return currentUser;
        }

        public Integer getIsglobalFolderEnabled() {
            return isglobalFolderEnabled;
        }
    }

    public static class LiveCardPromo {
        private String bgColor;
        private String text;
        private String icon;
        private DeeplinkModel deeplink;

        public String getBgColor() {
            return bgColor;
        }

        public String getText() {
            return text;
        }

        public String getIcon() {
            return icon;
        }

        public DeeplinkModel getDeeplink() {
            return deeplink;
        }
    }
}
