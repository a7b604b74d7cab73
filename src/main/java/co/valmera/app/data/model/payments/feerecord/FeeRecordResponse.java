package co.valmera.app.data.model.payments.feerecord;

/** {"data": {"data": {...record}}}: the record as created or updated. */
public class FeeRecordResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private FeeRecord data;

        public FeeRecord getData() {
            return data;
        }
    }
}
