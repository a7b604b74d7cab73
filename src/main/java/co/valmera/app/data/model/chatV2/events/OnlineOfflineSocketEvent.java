package co.valmera.app.data.model.chatV2.events;

/** A user came online (1) or went offline (0). */
public class OnlineOfflineSocketEvent extends BaseSocketEvent {

    private int isOnline;

    public int getIsOnline() {
        return isOnline;
    }
}
