package co.valmera.app.utils

object StringUtils {

    /** Null-safe equality: two nulls are equal. */
    @JvmStatic
    fun isEqual(first: String?, second: String?): Boolean = first == second
}
