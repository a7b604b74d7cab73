package co.valmera.app.data.model.drawer;

import co.valmera.app.data.model.common.deeplink.DeeplinkModel;

/** One row of the drawer: its label and the screen it opens. */
public class DrawerOptionsModel {

    private String displayName;
    private DeeplinkModel deeplinkModel;

    public String getDisplayName() {
        return displayName;
    }

    public DeeplinkModel getDeeplinkModel() {
        return deeplinkModel;
    }
}
