package co.valmera.app.data.model.editProfile;

/** The answer to a new e-mail address: whether another account already uses it, with the server's message. */
public class VerifyEmailResponseModel {

    private String message;
    private Data data;

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private Integer exists;

        public Integer getExists() {
            return exists;
        }
    }
}
