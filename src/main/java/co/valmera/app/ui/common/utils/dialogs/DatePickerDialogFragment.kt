package co.valmera.app.ui.common.utils.dialogs

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/** The date a [DatePickerDialogFragment] reports; month is zero-based, as in Calendar. */
fun interface DatePickerListener {
    fun onDateSet(year: Int, month: Int, day: Int)
}

/**
 * The platform date picker in a dialog fragment: starts on the set date, limited to the set minimum and maximum
 * (epoch milliseconds; unset means no limit), and reports the picked date to its listener.
 */
class DatePickerDialogFragment : DialogFragment() {

    private var year = 0
    private var month = 0
    private var day = 0
    private var minDate: Long? = null
    private var maxDate: Long? = null
    private var title: String? = null
    private var listener: DatePickerListener? = null

    fun setDate(year: Int, month: Int, day: Int) {
        this.year = year
        this.month = month
        this.day = day
    }

    fun setMinDate(minDate: Long) {
        this.minDate = minDate
    }

    fun setMaxDate(maxDate: Long) {
        this.maxDate = maxDate
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    fun setDateSetListener(listener: DatePickerListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        DatePickerDialog(requireContext(), { _, y, m, d -> listener?.onDateSet(y, m, d) }, year, month, day).apply {
            minDate?.let { datePicker.minDate = it }
            maxDate?.let { datePicker.maxDate = it }
            title?.let { setTitle(it) }
        }

    companion object {
        const val TAG = "DatePickerDialogFragment"
    }
}
