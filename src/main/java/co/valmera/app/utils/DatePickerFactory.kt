package co.valmera.app.utils

import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.DateValidatorPointForward
import com.google.android.material.datepicker.CompositeDateValidator
import com.google.android.material.datepicker.MaterialDatePicker

/** A Material date picker opened at [current] that only allows days from [start] to [end] (epoch ms). */
object DatePickerFactory {

    @JvmStatic
    fun create(start: Long, current: Long, end: Long): MaterialDatePicker<Long> {
        val constraints = CalendarConstraints.Builder()
            .setStart(start)
            .setEnd(end)
            .setOpenAt(current.coerceIn(start, maxOf(start, end)))
            .setValidator(CompositeDateValidator.allOf(listOf(DateValidatorPointForward.from(start), DateValidatorPointBackward.before(end))))
            .build()
        return MaterialDatePicker.Builder.datePicker().setSelection(current).setCalendarConstraints(constraints).build()
    }
}
