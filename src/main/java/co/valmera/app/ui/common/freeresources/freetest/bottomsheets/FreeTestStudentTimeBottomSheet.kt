package co.valmera.app.ui.common.freeresources.freetest.bottomsheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import co.valmera.app.R
import co.valmera.app.databinding.SheetFreeTestTimeBinding
import co.valmera.app.utils.DateUtils2
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * When students may take a free test: a start and an optional end, typed as the app shows dates and times. Each
 * filled time goes to the listener; a text that is no date and time is marked and the sheet stays.
 */
class FreeTestStudentTimeBottomSheet(
    private val listener: FreeTestSheetListener,
    private val start: String,
    private val end: String
) : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = SheetFreeTestTimeBinding.inflate(inflater, container, false)
        val hint = getString(R.string.date_time_hint, DateUtils2.formatDateTime(System.currentTimeMillis()))
        binding.etStart.hint = hint
        binding.etEnd.hint = hint
        binding.etStart.setText(start)
        binding.etEnd.setText(end)
        binding.btnDone.setOnClickListener {
            val startMillis = millis(binding.etStart)
            val endMillis = millis(binding.etEnd)
            if (startMillis == INVALID || endMillis == INVALID) return@setOnClickListener
            startMillis?.let { listener.onStartTimeSelected(binding.etStart.text.toString().trim(), it) }
            endMillis?.let { listener.onEndTimeSelected(binding.etEnd.text.toString().trim(), it) }
            dismiss()
        }
        return binding.root
    }

    /** The field's time in millis, null when empty, INVALID (with the field marked) when it is no date and time. */
    private fun millis(field: EditText): Long? {
        val text = field.text.toString().trim()
        if (text.isEmpty()) return null
        val date = DateUtils2.parseDate(text, DateUtils2.getDateTimePattern())
        if (date == null) field.error = getString(R.string.enter_valid_date_time)
        return date?.time ?: INVALID
    }

    companion object {
        private const val INVALID = Long.MIN_VALUE
    }
}
