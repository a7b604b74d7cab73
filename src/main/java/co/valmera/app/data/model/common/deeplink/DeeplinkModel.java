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

    // ---- store: a screen's parameters (e.g. COURSE_DETAILS: course id, course name) and where it was opened from ----
    private String paramOne;
    private String paramTwo;
    private String paramSource;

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

    public String getParamSource() {
        return paramSource;
    }

    public void setParamSource(String paramSource) {
        this.paramSource = paramSource;
    }
}
