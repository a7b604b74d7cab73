package co.valmera.app.data.model.splash;

/** {"data": {...}}: the organisation's login settings. */
public class OrgSettingsResponse {

    private OrgSettings data;

    public OrgSettings getData() {
        return data;
    }

    public static class OrgSettings {
        private String countryISO;
        private boolean creditsExhausted;

        public String getCountryISO() {
            return countryISO;
        }

        public boolean getCreditsExhausted() {
            return creditsExhausted;
        }
    }
}
