package co.valmera.app.data.model.antmedia;

/** A refused trial-class link: the message, and whether the user must sign out (data.logout == 1). */
public class TrialClassDeeplinkErrorResponseModel {

    private String message;
    private Data data;

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private Integer logout;

        public Integer getLogout() {
            return logout;
        }
    }
}
