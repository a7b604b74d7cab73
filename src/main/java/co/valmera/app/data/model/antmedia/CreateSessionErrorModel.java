package co.valmera.app.data.model.antmedia;

/** Why a live class could not be created, as a dialog shows it. */
public class CreateSessionErrorModel {

    private String headingText;
    private String alertString;
    private String buttonText;

    public String getHeadingText() {
        return headingText;
    }

    public String getAlertString() {
        return alertString;
    }

    public String getButtonText() {
        return buttonText;
    }
}
