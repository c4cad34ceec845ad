/*
 * Shows a dialog with three NumberPickers for a schedule time in 12-hour form: hours 01 to 12,
 * minutes in quarter-hour steps, and a picker holding min12UserString and max12UserString. It
 * passes the resulting ScheduleTime to onSave. onCreateView turns the stored hour of initialValue
 * into an hour label and a suffix, and the save handler turns the picked label and suffix back
 * into the stored hour. initialValue survives recreation as JSON through onSaveInstanceState and
 * onCreate. For an end time, ScheduleTime.Constants.max is shown as max12User with max4User's
 * minutes under min12UserString, and that selection is saved back as max.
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
 * Dialog for picking a schedule time in 12 hour format with AM/PM, in 15 minute steps.
 */
class ScheduleTimeEditDialog12(
    private var initialValue: ScheduleTime,
    private val isEndTime: Boolean
) : TermaBlurDialog() {

    private val logger = ServiceProvider.getLogger(ScheduleTimeEditDialog12::class)

    /**
     * Invoked with the converted time. It is not saved in the bundle, so a recreated dialog keeps
     * this no-op until the caller reassigns it.
     */
    var onSave: ((ScheduleTime) -> Unit) = { schedTime -> }

    /**
     * Used when the system recreates the dialog; onCreate then restores the saved time.
     */
    constructor() : this(ScheduleTime.min, false)

    /**
     * Starts at 1, so a label's index is its hour minus one: "05" sits at index 4.
     */
    private val hoursRange = listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12)
        .map { format(it) }
        .toTypedArray()
    private val minutesRange = listOf(0, 15, 30, 45)
        .map { format(it) }
        .toTypedArray()
    /**
     * Index 0 is min12UserString and index 1 is max12UserString. The save handler compares the
     * selected string against these constants.
     */
    private val pmsRange = listOf(
        ScheduleTime.Constants.min12UserString,
        ScheduleTime.Constants.max12UserString
    ).toTypedArray()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Stores initialValue only; picker positions and isEndTime are not written.
        outState.putString("initialValue", JsonConvert.serialize(initialValue))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            val initialValueString: String? =
                savedInstanceState.getString("initialValue")
            if (!initialValueString.isNullOrBlank()) {
                // A blank or missing entry keeps the constructor value, and a null result from
                // deserialize throws here.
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
            R.layout.fragment_schedule_edit_time_dialog_12, container, false
        )
        val hoursNumberPicker: NumberPicker = view.findViewById(R.id.hours_number_picker)
        val minutesNumberPicker: NumberPicker = view.findViewById(R.id.minutes_number_picker)
        val prefixNumberPicker: NumberPicker = view.findViewById(R.id.am_pm_number_picker)

        //Hours Number Picker
        hoursNumberPicker.apply {
            minValue = 0
            maxValue = hoursRange.size - 1
            displayedValues = hoursRange
            // This position is replaced by the block below, which sets the hour picker in every
            // branch.
            value = hoursRange.indexOf(format(initialValue.minutes))
        }

        //Minutes Number Picker
        minutesNumberPicker.apply {
            minValue = 0
            maxValue = minutesRange.size - 1
            displayedValues = minutesRange
            // indexOf yields -1 for a minute outside the four quarter values.
            value = minutesRange.indexOf(format(initialValue.minutes))
        }

        //AM/PM Number Picker
        prefixNumberPicker.apply {
            minValue = 0
            maxValue = pmsRange.size - 1
            displayedValues = pmsRange
            //value primed below.
        }

        // Hours below max12User go under min12UserString. Hour 0 is shown as the max12User label,
        // and any other hour h is shown as itself at index h minus one, since hoursRange begins at
        // 1.
        if (initialValue.hours < ScheduleTime.Constants.max12User) {
            hoursNumberPicker.value = hoursRange.indexOf(format(
                if (initialValue.hours == 0) ScheduleTime.Constants.max12User else initialValue.hours))
            prefixNumberPicker.value = pmsRange.indexOf(ScheduleTime.Constants.min12UserString)
        } else {
            // An hour equal to max12User keeps its own label and takes max12UserString.
            if (initialValue.hours == ScheduleTime.Constants.max12User) {
                hoursNumberPicker.value = hoursRange.indexOf(format(initialValue.hours))
                prefixNumberPicker.value = pmsRange.indexOf(ScheduleTime.Constants.max12UserString)
            } else {
                // Hours above max12User are shown with max12User subtracted, under
                // max12UserString.
                hoursNumberPicker.value = hoursRange
                    .indexOf(format(initialValue.hours - ScheduleTime.Constants.max12User))
                prefixNumberPicker.value = pmsRange.indexOf(ScheduleTime.Constants.max12UserString)
            }
        }

        //If isEndTime and the initial value is the max, show the
        //maximum time the user can select instead.
        if (isEndTime &&
            initialValue.hours == ScheduleTime.Constants.max.hours
            && initialValue.minutes == ScheduleTime.Constants.max.minutes
        ) {
            // Overrides the conversion above: max is shown as the max12User hour with max4User's
            // minutes and min12UserString, the same selection that the save handler turns back
            // into max.
            hoursNumberPicker.value =
                hoursRange.indexOf(format(ScheduleTime.Constants.max12User))
            minutesNumberPicker.value =
                minutesRange.indexOf(format(ScheduleTime.Constants.max4User.minutes))
            prefixNumberPicker.value =
                pmsRange.indexOf(ScheduleTime.Constants.min12UserString)
        }

        logger.debug("TimeEdit-setup(${hoursNumberPicker.value}|${minutesNumberPicker.value})")

        //Save
        view.findViewById<Button>(R.id.save_button).setOnClickListener {
            // Dismisses before computing the time; each branch below then calls onSave exactly
            // once.
            this@ScheduleTimeEditDialog12.dismiss()

            var hours: Int
            var minutes: Int

            // Labels parse back to numbers, so "05" gives 5.
            hours = hoursRange[hoursNumberPicker.value].toInt()
            minutes = minutesRange[minutesNumberPicker.value].toInt()

            // Converts back to the stored hour. Under min12UserString the picked hour is kept,
            // except that max12User becomes hour zero.
            // Under max12UserString, max12User is added unless the picked hour already equals
            // max12User.
            if (pmsRange[prefixNumberPicker.value] == ScheduleTime.Constants.min12UserString) {
                //AM

                //If is end time and max is selected then set end time
                //hours up to max value
                if (isEndTime
                    && hours == ScheduleTime.Constants.max12User
                    && minutes == ScheduleTime.Constants.max4User.minutes
                ) {
                    // Reached only for an end time with the selection that the display block uses
                    // for max, so max shown and saved unchanged comes back as max.
                    hours = ScheduleTime.Constants.max.hours
                    minutes = ScheduleTime.Constants.max.minutes
                } else if (hours == ScheduleTime.Constants.max12User) {
                    // Otherwise, max12User under min12UserString stands for hour zero, the inverse
                    // of the display rule for hour 0.
                    hours = 0
                }

                onSave(ScheduleTime(hours, minutes))
            } else {
                //PM
                if (hours == ScheduleTime.Constants.max12User) {
                    // max12User under max12UserString is stored unchanged, matching the display
                    // branch for an hour equal to max12User.
                    onSave(ScheduleTime(hours, minutes))
                } else {
                    // Other hours under max12UserString are shifted up by max12User, undoing the
                    // subtraction used on display.
                    hours += ScheduleTime.Constants.max12User
                    onSave(ScheduleTime(hours, minutes))
                }
            }
        }

        view.findViewById<Button>(R.id.cancel_button).setOnClickListener {
            dismiss()
        }

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlg = super.onCreateDialog(savedInstanceState)

        // Places the dialog at the top of the screen, centered horizontally, as
        // ScheduleTimeEditDialog does.
        dlg.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.TOP)
        return dlg
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun format(value: Int): String {
        // Two-digit padding keeps labels comparable with the range entries: 9 becomes "09", and 12
        // stays "12".
        return value.toString().padStart(2, '0')
    }
}
