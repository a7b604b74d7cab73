package co.valmera.app.utils

/** Checks of the 0/1 flags the backend sends. */
object ViewUtils {

    @JvmStatic
    fun isOne(value: Int?): Boolean = value == 1

    @JvmStatic
    fun isNonZero(value: Int?): Boolean = value != null && value != 0
}
