package co.valmera.app.data.model.jwplayer;

/** One help video of the organisation's list: the screen it helps with (type), its button text and address. */
public class HelpVideoData {

    private String type;
    private String buttonText;
    private String videoUrl;

    public String getType() {
        return type;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getVideoUrl() {
        return videoUrl;
    }
}
