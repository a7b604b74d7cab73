package co.valmera.app.utils

import co.valmera.app.utils.extensions.isGreaterThan
import co.valmera.app.utils.extensions.isInvalid

/** Checks of the 0/1 flags the backend sends. */
object ViewUtils {

    @JvmStatic
    fun isOne(value: Int?): Boolean = value == 1

    @JvmStatic
    fun isNonZero(value: Int?): Boolean = value != null && value != 0

    @JvmStatic
    fun hasValue(text: String?): Boolean = !text.isNullOrEmpty()

    /** An unset id. */
    @JvmStatic
    fun isMissing(id: Int?): Boolean = id.isInvalid()

    @JvmStatic
    fun isGreaterThan(value: Int?, other: Int): Boolean = value.isGreaterThan(other)
}
