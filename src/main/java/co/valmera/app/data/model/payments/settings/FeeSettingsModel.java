package co.valmera.app.data.model.payments.settings;

/** {"feeSettings": {"tax": 18.0}}: the tax rate in percent. */
public class FeeSettingsModel {

    private FeeSettings feeSettings;

    public FeeSettings getFeeSettings() {
        return feeSettings;
    }

    public static class FeeSettings {
        private Float tax;

        public Float getTax() {
            return tax;
        }
    }
}
