package co.valmera.app.data.model.hms.v3;

import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel;

/** The newer services' answer to joining a live session: the room's details sit under "hms". */
public class JoinHmsSessionResponseV3 {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private JoinHMSSessionResponseModel.Data hms;

        public JoinHMSSessionResponseModel.Data getHms() {
            return hms;
        }
    }
}
