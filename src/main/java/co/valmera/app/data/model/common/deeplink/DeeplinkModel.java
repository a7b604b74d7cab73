package co.valmera.app.data.model.common.deeplink;

/** Where a link inside the app leads: the screen to open, and the place the link was tapped in. */
public class DeeplinkModel {

    private String screen;
    private String clickSource;

    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public String getClickSource() {
        return clickSource;
    }

    public void setClickSource(String clickSource) {
        this.clickSource = clickSource;
    }

    // ---- batches ----
    /** The screen's arguments, e.g. a video's key, its type and whether it is a free preview. */
    private String paramOne;
    private String paramTwo;
    private String paramThree;

    public String getParamOne() {
        return paramOne;
    }

    public void setParamOne(String paramOne) {
        this.paramOne = paramOne;
    }

    public String getParamTwo() {
        return paramTwo;
    }

    public void setParamTwo(String paramTwo) {
        this.paramTwo = paramTwo;
    }

    public String getParamThree() {
        return paramThree;
    }

    public void setParamThree(String paramThree) {
        this.paramThree = paramThree;
    }
}
