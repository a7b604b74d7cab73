package co.valmera.app.data.model.base;

import co.valmera.app.data.model.common.deeplink.DeeplinkModel;

/** The survey a student still has to answer: the screen that shows it. */
public class ActiveSurveyData {

    private DeeplinkModel deeplink;

    public DeeplinkModel getDeeplink() {
        return deeplink;
    }
}
