package co.valmera.app.data.model.pushNotification;

/** A NEW_PUSH notification's action: a deeplink (JSON) or a web address, opened outside the app when openLinkExternally is 1. */
public class GenericPushModel {

    private int openLinkExternally = -1;
    private String deeplink;
    private String openUrl = "";

    public int getOpenLinkExternally() {
        return openLinkExternally;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public String getOpenUrl() {
        return openUrl;
    }
}
