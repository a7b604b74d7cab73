package co.valmera.app.data.model.chatV2.events;

/** Someone is typing in a conversation. */
public class TypingSocketEvent extends BaseSocketEvent {

    private String userName;

    public String getUserName() {
        return userName;
    }
}
