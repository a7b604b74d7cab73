package co.valmera.app.utils

import android.content.Context

import co.valmera.app.R

import java.text.NumberFormat

/** Counts and fee amounts as the screens show them. */
object CommonUtils {

    /** Grouped digits in the device's locale, e.g. 12,500. */
    @JvmStatic
    fun getNumberFormat(): NumberFormat = NumberFormat.getInstance()

    /** "1 batch selected", "3 batches selected". */
    @JvmStatic
    fun getBatchesCountText(context: Context, count: Int): String =
        context.resources.getQuantityString(R.plurals.batches_selected_count, count, count)

    /** The amount a student pays: tax is added on top only when fees exclude it; [taxRate] is a percentage. */
    @JvmStatic
    fun getAmountWithTax(amount: Double, taxType: Int, taxRate: Double): Double =
        if (taxType == AppConstants.TaxType.FEES_EXCLUDING_TAX.value) amount + amount * taxRate / 100 else amount
}
