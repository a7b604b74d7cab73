package co.valmera.app.ui.common.utils.dialogs

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/** The platform date picker as a dialog fragment: opens on the set date (today if none), no earlier than minDate. */
class DatePickerDialogFragment : DialogFragment() {

    fun interface OnDateSetListener {
        fun onDateSet(year: Int, month: Int, dayOfMonth: Int)
    }

    private val date: Calendar = Calendar.getInstance()
    private var minDate: Long = 0
    private var listener: OnDateSetListener? = null

    fun setDate(year: Int, month: Int, dayOfMonth: Int) = date.set(year, month, dayOfMonth)

    fun setMinDate(millis: Long) {
        minDate = millis
    }

    fun setOnDateSetListener(listener: OnDateSetListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        DatePickerDialog(requireContext(), { _, y, m, d -> listener?.onDateSet(y, m, d) },
            date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).apply {
            if (minDate > 0) datePicker.minDate = minDate
        }

    companion object {
        @JvmField
        val TAG: String = DatePickerDialogFragment::class.java.simpleName
    }
}
