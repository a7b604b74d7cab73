/*
 * Describes an update prompt for the running app: ForceUpdate holds whether to update, whether the
 * update is forced or may run in-app, the target version name, and the prompt's title and message.
 */
package co.valmera.app.data.model.base;

/** Whether the running app version must or may be updated to the organisation's latest. */
public class ForceUpdateModel {

    public static class ForceUpdate {
        private int toUpdate;
        private boolean isForceUpdate;
        private boolean isEnableInAppUpdate;
        private String versionName;
        private String title;
        private String message;

        /**
         * Sets only three fields; isEnableInAppUpdate stays false and title and message stay null,
         * since nothing in this class sets them.
         */
        public ForceUpdate(int toUpdate, boolean isForceUpdate, String versionName) {
            this.toUpdate = toUpdate;
            this.isForceUpdate = isForceUpdate;
            this.versionName = versionName;
        }

        public int getToUpdate() {
            return toUpdate;
        }

        public boolean isForceUpdate() {
            return isForceUpdate;
        }

        public boolean isEnableInAppUpdate() {
            return isEnableInAppUpdate;
        }

        public String getVersionName() {
            return versionName;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }
    }
}
