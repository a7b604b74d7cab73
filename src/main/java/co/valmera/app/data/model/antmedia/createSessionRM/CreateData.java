/*
 * Holds a message and a Session; session starts as an empty Session rather than null, so
 * getSession() gives a usable object unless the field is replaced.
 */
package co.valmera.app.data.model.antmedia.createSessionRM;

/** The newer services' answer to creating or rescheduling a live class. */
public class CreateData {

    private Session session = new Session();
    private String message;

    public Session getSession() {
        return session;
    }

    public String getMessage() {
        return message;
    }

    public static class Session {
        /**
         * The Session fields are boxed Integers, so a missing value reads as null; check before
         * unboxing.
         */
        private Integer isLiveClassEliglible;
        private Integer showRechargeButton;
        private Integer liveSessionId;
        private String title;

        public Integer getIsLiveClassEliglible() {
            return isLiveClassEliglible;
        }

        public Integer getShowRechargeButton() {
            return showRechargeButton;
        }

        public Integer getLiveSessionId() {
            return liveSessionId;
        }

        public String getTitle() {
            return title;
        }
    }
}
