package co.valmera.app.utils.localization

import android.content.Context

/** The language and country the user picked, kept across launches. */
class LocalePreferences(context: Context) {
    private val prefs = context.getSharedPreferences("locale_preferences", Context.MODE_PRIVATE)

    fun saveLanguageCode(language: String?) {
        prefs.edit().putString("language_code", language).apply()
    }

    fun saveCountryCode(country: String?) {
        prefs.edit().putString("country_code", country).apply()
    }
}
