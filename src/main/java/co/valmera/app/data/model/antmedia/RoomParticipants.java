package co.valmera.app.data.model.antmedia;

/** The participants of a live-class room, as the room reports them after a role change. */
public class RoomParticipants {
}
