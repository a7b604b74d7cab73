package co.valmera.app.utils

import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker

/** Builds the material date pickers the screens show. */
object DatePickerFactory {

    /** A picker limited to min..max (epoch millis), opened on selection. */
    fun createDatePicker(min: Long, max: Long, selection: Long): MaterialDatePicker<Long> =
        MaterialDatePicker.Builder.datePicker()
            .setCalendarConstraints(CalendarConstraints.Builder().setStart(min).setEnd(max).setOpenAt(selection).build())
            .setSelection(selection)
            .build()
}
