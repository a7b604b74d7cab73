package co.valmera.app.data.model.chatV2;

import co.valmera.app.data.model.common.deeplink.DeeplinkModel;

/** One option of the chats list's "start a chat" sheet: its text, icon url and where it leads. */
public class BottomSheetOption {

    private String text;
    private String icon;
    private DeeplinkModel deeplink;

    public String getText() {
        return text;
    }

    public String getIcon() {
        return icon;
    }

    public DeeplinkModel getDeeplink() {
        return deeplink;
    }
}
