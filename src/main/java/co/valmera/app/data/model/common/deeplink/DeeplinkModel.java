package co.valmera.app.data.model.common.deeplink;

/** Where a link inside the app leads: the screen to open. */
public class DeeplinkModel {

    private String screen;

    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }
}
