package co.valmera.app.data.model.base;

/** An answer whose content the app does not read, only that the call succeeded, with the message the server sends. */
public class BaseResponseModel {

    private String message;

    public String getMessage() {
        return message;
    }
}
