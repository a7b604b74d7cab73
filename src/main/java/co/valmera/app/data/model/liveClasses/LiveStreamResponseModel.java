package co.valmera.app.data.model.liveClasses;

/**
 * {"data": {...}}: the live-class hours left ("durationLeft", shown as is) and the price of more: perLiveCost in
 * rupees an hour, tax a percentage, minimumLive the smallest pack, negativeCredits hours used beyond the balance.
 */
public class LiveStreamResponseModel {

    private LiveStreamData data;

    public LiveStreamData getData() {
        return data;
    }

    public static class LiveStreamData {
        private String durationLeft;
        private Long minimumLive;
        private String text;
        private Float tax;
        private Integer negativeCredits;
        private Float perLiveCost;

        public String getDurationLeft() {
            return durationLeft;
        }

        public Long getMinimumLive() {
            return minimumLive;
        }

        public String getText() {
            return text;
        }

        public Float getTax() {
            return tax;
        }

        public Integer getNegativeCredits() {
            return negativeCredits;
        }

        public Float getPerLiveCost() {
            return perLiveCost;
        }
    }
}
