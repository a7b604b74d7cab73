package co.valmera.app.data.model.sms;

/**
 * {"data": {...}}: the SMS credits left and the price of more. perSmsCost is in paise, tax a percentage, minimumSMS
 * the smallest pack; averageSmsConsumed is SMS a day.
 */
public class SmsDetailsModel {

    private SmsDetailsData data;

    public SmsDetailsData getData() {
        return data;
    }

    public static class SmsDetailsData {
        private long smsLeft;
        private long minimumSMS;
        private float perSmsCost;
        private Float tax;
        private String text;
        private Integer averageSmsConsumed;

        public long getSmsLeft() {
            return smsLeft;
        }

        public long getMinimumSMS() {
            return minimumSMS;
        }

        public float getPerSmsCost() {
            return perSmsCost;
        }

        public Float getTax() {
            return tax;
        }

        public String getText() {
            return text;
        }

        public Integer getAverageSmsConsumed() {
            return averageSmsConsumed;
        }
    }
}
