/*
 * Wraps the platform TimePickerDialog in a DialogFragment. setTime stores the start time and the
 * clock format, onCreateDialog builds the picker from them, and the picked time goes to the
 * listener. The fields are not saved, so after recreation the picker opens on the current time in
 * 12-hour format.
 */
package co.valmera.app.ui.common.utils.dialogs

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/** The platform time picker as a dialog fragment: opens on the set time (now if none). */
class TimePickerDialogFragment : DialogFragment() {

    fun interface OnTimeSetListener {
        fun onTimeSet(hourOfDay: Int, minute: Int)
    }

    private var hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    private var minute = Calendar.getInstance().get(Calendar.MINUTE)
    private var is24Hour = false
    private var listener: OnTimeSetListener? = null

    fun setTime(hourOfDay: Int, minute: Int, is24Hour: Boolean) {
        this.hourOfDay = hourOfDay
        this.minute = minute
        this.is24Hour = is24Hour
    }

    fun setOnTimeSetListener(listener: OnTimeSetListener) {
        this.listener = listener
    }

    /**
     * The platform callback always gives hourOfDay in 0–23; is24Hour only changes how the picker
     * displays it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        TimePickerDialog(requireContext(), { _, h, m -> listener?.onTimeSet(h, m) }, hourOfDay, minute, is24Hour)

    companion object {
        @JvmField
        val TAG: String = TimePickerDialogFragment::class.java.simpleName
    }
}
