package co.valmera.app.data.model.tabs;

/** The help line a home's grow tab offers: the number its call button dials. */
public class CallHelpModel {

    private String mobile;

    public String getMobile() {
        return mobile;
    }
}
