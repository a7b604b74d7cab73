package co.valmera.app.utils

import co.valmera.app.ValmeraApplication

import java.math.RoundingMode
import java.text.DecimalFormat

/** Amounts with the organisation's currency symbol in front, e.g. "₹1,180.5"; a text that is no number is kept as it is. */
class CurrencyFormatter private constructor() {

    companion object {
        private val instance = CurrencyFormatter()

        @JvmStatic
        fun getInstance(): CurrencyFormatter = instance
    }

    private val symbol: String
        get() = (ValmeraApplication.context as ValmeraApplication).dataManager.getCurrencySymbol() ?: ""

    /** Up to two decimals. */
    fun formatAmount(amount: String?): String = format(amount, "#,##0.##")

    /** Exactly [decimals] decimals, rounded half up. */
    fun formatAmountWithDecimals(amount: String?, decimals: Int): String =
        format(amount, if (decimals > 0) "#,##0." + "0".repeat(decimals) else "#,##0")

    private fun format(amount: String?, pattern: String): String {
        val value = amount?.toBigDecimalOrNull() ?: return amount.orEmpty()
        return symbol + DecimalFormat(pattern).apply { roundingMode = RoundingMode.HALF_UP }.format(value)
    }

    fun format(amount: String?): String = formatAmount(amount)

    fun format(amount: String?, decimals: Int): String = formatAmountWithDecimals(amount, decimals)

    /** A course price, as formatAmount. */
    fun formatPrice(amount: String?): String = formatAmount(amount)
    /** How a resource is played: a YouTube video in the in-app HTML player. */
    enum class ResourceType(val type: String) {
        YOUTUBE_HTML("YOUTUBE_HTML")
    }

    /** A live session's entity type name as its ScopeLevel number: "course" 2, "batch" 3, "multiple courses" 4, else -1. */
    fun getTypeValue(type: String): Int = when (type) {
        "course" -> AppConstants.ScopeLevel.COURSE.value
        "batch" -> AppConstants.ScopeLevel.BATCH.value
        "multiple courses" -> AppConstants.ScopeLevel.MULTIPLE_COURSE.value
        else -> -1
    }
}
