package co.valmera.app.utils

/** Names of folders may hold letters, digits, spaces and - _ . ( ) & only. */
object SpecialCharValidator {

    private val allowed = Regex("[\\p{L}\\p{N} ._()&-]*")

    @JvmStatic
    fun hasSpecialChars(text: String): Boolean = !allowed.matches(text)
}
