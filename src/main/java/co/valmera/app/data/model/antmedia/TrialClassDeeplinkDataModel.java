package co.valmera.app.data.model.antmedia;

import co.valmera.app.data.model.common.deeplink.DeeplinkModel;

/** Where a trial-class link leads: the course to open, or a deeplink. */
public class TrialClassDeeplinkDataModel {

    private String courseId;
    private DeeplinkModel deeplink;

    public String getCourseId() {
        return courseId;
    }

    public DeeplinkModel getDeeplink() {
        return deeplink;
    }
}
