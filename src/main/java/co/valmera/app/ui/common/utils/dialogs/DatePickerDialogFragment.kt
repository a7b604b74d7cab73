package co.valmera.app.ui.common.utils.dialogs

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/** The date a [DatePickerDialogFragment] reports; month is zero-based, as in Calendar. */
fun interface DatePickerListener {
    fun onDateSet(year: Int, month: Int, day: Int)
}

/**
 * The platform date picker in a dialog fragment: starts on the set date (today if none), limited to the set minimum
 * and maximum (epoch milliseconds; unset means no limit), and reports the picked date to its listener.
 */
class DatePickerDialogFragment : DialogFragment() {

    private val date: Calendar = Calendar.getInstance()
    private var minDate: Long? = null
    private var maxDate: Long? = null
    private var title: String? = null
    private var listener: DatePickerListener? = null

    fun setDate(year: Int, month: Int, day: Int) = date.set(year, month, day)

    fun setMinDate(minDate: Long) {
        this.minDate = minDate
    }

    fun setMaxDate(maxDate: Long) {
        this.maxDate = maxDate
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    fun setOnDateSetListener(listener: DatePickerListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        DatePickerDialog(requireContext(), { _, y, m, d -> listener?.onDateSet(y, m, d) },
            date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).apply {
            minDate?.let { datePicker.minDate = it }
            maxDate?.let { datePicker.maxDate = it }
            title?.let { setTitle(it) }
        }

    companion object {
        @JvmField
        val TAG: String = DatePickerDialogFragment::class.java.simpleName
    }
}
