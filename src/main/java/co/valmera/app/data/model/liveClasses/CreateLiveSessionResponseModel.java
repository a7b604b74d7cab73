package co.valmera.app.data.model.liveClasses;

/** The answer to creating or rescheduling a live class; an ineligible organisation (no credits) gets no session. */
public class CreateLiveSessionResponseModel {

    private Data data;
    private String message;

    public Data getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public static class Data {
        private Integer sessionId;
        private String title;
        private Integer isLiveClassEliglible;
        private Integer showRechargeButton;

        public Integer getSessionId() {
            return sessionId;
        }

        public String getTitle() {
            return title;
        }

        public Integer getIsLiveClassEliglible() {
            return isLiveClassEliglible;
        }

        public Integer getShowRechargeButton() {
            return showRechargeButton;
        }
    }
}
