package co.valmera.app.data.model.payments.settings;

/** {"feeSettings": {"id": .., "tax": 18.0, "notifications": {..}, ...}}: the tax rate in percent. */
public class FeeSettingsModel {

    private FeeSettings feeSettings;

    public FeeSettings getFeeSettings() {
        return feeSettings;
    }
}
