package co.valmera.app.data.model;

/** A language the app can switch to: its name as shown, and its language and country codes. */
public class LocaleModel {

    private final String language;
    private final String languageCode;
    private final String countryCode;

    public LocaleModel(String language, String languageCode, String countryCode) {
        this.language = language;
        this.languageCode = languageCode;
        this.countryCode = countryCode;
    }

    public String getLanguage() {
        return language;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
