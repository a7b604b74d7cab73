package co.valmera.app.data.model.antmedia;

/** A participant of a live-class room after a role change: "stage" while speaking with the tutor, else "student". */
public class RoomParticipants {

    private String peerId;
    private String role;

    public RoomParticipants(String peerId, String role) {
        this.peerId = peerId;
        this.role = role;
    }

    public String getPeerId() {
        return peerId;
    }

    public String getRole() {
        return role;
    }
}
