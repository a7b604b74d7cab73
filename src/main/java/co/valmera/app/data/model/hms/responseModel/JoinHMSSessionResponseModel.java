package co.valmera.app.data.model.hms.responseModel;

/** The answer to joining a live session: the room, the token to enter it, and whether students also attend in person. */
public class JoinHMSSessionResponseModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String roomId;
        private String token;
        private boolean hybridSession;

        public String getRoomId() {
            return roomId;
        }

        public String getToken() {
            return token;
        }

        public boolean getHybridSession() {
            return hybridSession;
        }
    }
}
