/*
 * Shows a dialog with two NumberPickers for a 24-hour schedule time, hours 00 to 23 and minutes in
 * quarter-hour steps, and passes the picked ScheduleTime to onSave. onCreateView sets the pickers
 * from initialValue. onSaveInstanceState writes initialValue to the bundle as JSON, and onCreate
 * reads it back when the dialog is recreated. The pickers work on indices into hoursRange and
 * minutesRange, and the save handler maps those indices back to numbers. For an end time,
 * ScheduleTime.Constants.max is shown as max4User and turned back into max on save.
 */
package com.garranex.mobile.fragments.schedules.edit.entry

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.NumberPicker
import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.schedule.ScheduleTime
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.extensions.JsonConvert
import com.garranex.mobile.view.components.TermaBlurDialog
import com.garranex.mobile.view.components.setGravity

/**
 * Dialog for picking a schedule time in 24 hour format, in 15 minute steps.
 */
class ScheduleTimeEditDialog(private var initialValue: ScheduleTime, private val isEndTime: Boolean) :
    TermaBlurDialog() {
    private val logger = ServiceProvider.getLogger(ScheduleTimeEditDialog::class)

    /**
     * Called with the picked time after the dialog is dismissed. It is not kept in the saved
     * bundle, so after recreation it stays a no-op until the caller assigns it again.
     */
    var onSave: ((ScheduleTime) -> Unit) = {}

    /**
     * Used when the system recreates the dialog; onCreate then restores the saved time.
     */
    constructor() : this(ScheduleTime.min, false)

    /**
     * Two-digit labels "00" to "23", where a label's index equals its hour, so index 9 is "09".
     */
    private val hoursRange = IntRange(0, 23).toList()
        .map { format(it) }
        .toTypedArray()
    /**
     * Labels "00", "15", "30" and "45". The picker index is the quarter, so index 2 means 30
     * minutes.
     */
    private val minutesRange = listOf(0, 15, 30, 45)
        .map { format(it) }
        .toTypedArray()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Only initialValue is stored, not the current picker positions or isEndTime.
        outState.putString("initialValue", JsonConvert.serialize(initialValue))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            val initialValueString: String? =
                savedInstanceState.getString("initialValue")
            if (!initialValueString.isNullOrBlank()) {
                // A missing or blank entry keeps the constructor's value, and a non-blank string
                // that deserializes to null throws here.
                initialValue = JsonConvert.deserialize<ScheduleTime>(initialValueString)!!

                logger.debug("TimeEdit-onCreate initialValue = ${initialValue}")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.fragment_schedule_edit_time_dialog, container, false
        )

        val numberPickerHours: NumberPicker = view.findViewById(R.id.hours_number_picker)
        val numberPickerMinutes: NumberPicker = view.findViewById(R.id.minutes_number_picker)

        //Hours Number Picker
        numberPickerHours.apply {
            minValue = 0
            maxValue = hoursRange.size - 1
            displayedValues = hoursRange
            // Looks up the formatted label rather than using the hour as the index, so 9 becomes
            // "09" at index 9; indexOf returns -1 for a value that is not in the list.
            value = hoursRange.indexOf(format(initialValue.hours))
        }

        //Minutes Number Picker
        numberPickerMinutes.apply {
            minValue = 0
            maxValue = minutesRange.size - 1
            displayedValues = minutesRange
            // A minute that is not a quarter, such as 10, is not in minutesRange, so indexOf
            // yields -1.
            value = minutesRange.indexOf(format(initialValue.minutes))
        }

        //If isEndTime and the initial value is the max, show the
        //maximum time the user can select instead.
        if (isEndTime &&
            initialValue.hours == ScheduleTime.Constants.max.hours
            && initialValue.minutes == ScheduleTime.Constants.max.minutes
        ) {
            // Replaces the positions set above so the pickers show max4User in place of max; the
            // save handler maps max4User back to max.
            numberPickerHours.value = hoursRange.indexOf(format(ScheduleTime.Constants.max4User.hours))
            numberPickerMinutes.value = minutesRange.indexOf(format(ScheduleTime.Constants.max4User.minutes))
        }

        logger.debug("TimeEdit-setup(${numberPickerHours.value}|${numberPickerMinutes.value})")

        //Save
        view.findViewById<Button>(R.id.save_button).setOnClickListener {
            // Labels are parsed back to numbers: index 9 gives "09" and then 9.
            var hours = hoursRange[numberPickerHours.value].toInt()
            var minutes = minutesRange[numberPickerMinutes.value].toInt()

            //If is end time and max is selected then set end time
            //hours up to max value
            if (isEndTime
                && hours == ScheduleTime.Constants.max4User.hours
                && minutes == ScheduleTime.Constants.max4User.minutes
            ) {
                // For an end time, picking max4User is stored as max, which reverses the display
                // mapping; a start time keeps max4User as picked.
                hours = ScheduleTime.Constants.max.hours
                minutes = ScheduleTime.Constants.max.minutes
            }

            logger.debug("TimeEdit-save(${hours}|${minutes})")
            // The dialog is dismissed first, then the time is reported through onSave. Cancel
            // below only dismisses.
            dismiss()

            onSave(ScheduleTime(hours, minutes))
        }

        view.findViewById<Button>(R.id.cancel_button).setOnClickListener {
            dismiss()
        }

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlg = super.onCreateDialog(savedInstanceState)

        // Places the dialog at the top of the screen, centered horizontally.
        dlg.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.TOP)
        return dlg
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun format(value: Int): String {
        // Pads to two digits so labels match the range entries: 5 becomes "05", while 23 stays
        // "23".
        return value.toString().padStart(2, '0')
    }
}
