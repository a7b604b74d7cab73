/*
 * Makes a locale from a language and country the JVM default and applies it to the context's
 * resources for later lookups.
 */
package co.valmera.app.utils.localization

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

/** Switches the app's language. */
class LocaleHelper {
    companion object {

        @JvmStatic
        fun setLocale(context: Context, language: String?, country: String?) {
            // Null codes become empty strings, so a null country yields a language-only locale.
            val locale = Locale(language.orEmpty(), country.orEmpty())
            Locale.setDefault(locale)
            val resources = context.resources
            val configuration = Configuration(resources.configuration)
            configuration.setLocale(locale)
            @Suppress("DEPRECATION")
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
    }
}
