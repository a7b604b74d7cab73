package co.valmera.app.data.model.credit;

/** The organisation's credits left of each kind the recharge screen sells. */
public class HeaderData {

    private long smsCount;
    private long emailCount;
    private long liveCreditCount;

    public long getSmsCount() {
        return smsCount;
    }

    public long getEmailCount() {
        return emailCount;
    }

    public long getLiveCreditCount() {
        return liveCreditCount;
    }

    /** {"data": {...}}. */
    public static class Response {
        private HeaderData data;

        public HeaderData getData() {
            return data;
        }
    }
}
