package co.valmera.app.utils

/** The organisation's currency placement. */
object CurrencyUtils {
    /** The alternate format puts the currency symbol after the amount (the org's postfix setting, 1). */
    @JvmStatic
    fun isAlternateFormat(format: Int): Boolean = format == 1
}
