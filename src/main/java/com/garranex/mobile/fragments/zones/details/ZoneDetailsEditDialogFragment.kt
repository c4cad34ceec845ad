/*
 * A dialog lets the user pick a target temperature and a command lifetime, plus a duration in
 * days, hours and five-minute steps when the lifetime is GivenTime. On save it hands a
 * TemperatureSettings to onTemperatureSet. onCreateView inflates the layout and wires the pickers,
 * the list and both buttons. Picker listeners and list clicks store their choices in fields, which
 * onSave reads later. The zone name and the temperature picker's value go through the
 * saved-instance Bundle, and onCreate restores them before any view is built.
 */
package com.garranex.mobile.fragments.zones.details

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.NumberPicker
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.schedule.CommandLifetime
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.view.components.TermaBlurDialog
import com.garranex.mobile.view.components.TermaNumberPicker
import com.garranex.mobile.view.components.common.services.ToastService
import com.garranex.mobile.view.components.setGravity
import kotlin.math.roundToInt

class ZoneDetailsEditDialogFragment: TermaBlurDialog {
    private var zoneName: String
    private var setTemperature: Double?
    private var selectedScheduleType: CommandLifetime? = null
    /**
     * Holds the raw day count from the days picker (0–6), not seconds; getDurationInSeconds does
     * the conversion.
     */
    private var viewDaysInSeconds = 0
    private var viewHoursInSeconds = 0
    private var viewMinutesInSeconds = 0
    /**
     * Labels for the minutes picker, whose index i stands for i × 5 minutes; index 3 shows "15".
     */
    private val minutesRange = listOf(0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55)
        .map { it.toString() }
        .toTypedArray()

    //maxDuration = 7 days
    private val minDurationInSeconds = 300
    /**
     * validateDuration accepts 300 to 604800 seconds inclusive (7 × 86400). The pickers top out at
     * 6 d 23 h 55 m, which is 604500 s.
     */
    private val maxDurationInSeconds = 604800
    private val logger: ILogger = ServiceProvider.getLogger(ZoneDetailsEditDialogFragment::class)
    /**
     * Does nothing by default; onSave calls it only after the dialog is dismissed.
     */
    var onTemperatureSet : (TemperatureSettings) -> Unit = { _ -> }

    /**
     * Gives an empty name and a null temperature, which onCreate may replace from the saved
     * Bundle.
     */
    @SuppressLint("ValidFragment")
    constructor() : this("", null) {
        //for serialization
    }
    @SuppressLint("ValidFragment")
    constructor(zoneName: String, setTemperature: Double?) : super() {
        this.zoneName = zoneName
        this.setTemperature = setTemperature
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("zoneName", zoneName)
        // Saves the picker's current value rather than the original setTemperature, so a recreated
        // dialog reopens at the user's edited value.
        outState.putDouble("setTemperature", view!!.findViewById<TermaNumberPicker>(R.id.zone_details_edit_set_temp).getCurrentValue().toDouble())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // A missing or blank saved name keeps the value set by the constructor.
            zoneName = if (savedInstanceState.getString("zoneName").isNullOrBlank()) zoneName else savedInstanceState.getString("zoneName")!!
            // Double.MAX_VALUE marks a missing key, in which case the constructor's temperature
            // stays.
            setTemperature = if (savedInstanceState.getDouble("setTemperature", Double.MAX_VALUE) == Double.MAX_VALUE) setTemperature else savedInstanceState.getDouble("setTemperature", Double.MAX_VALUE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        @Suppress("DEPRECATION")
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val v = inflater.inflate(R.layout.fragment_zone_details_edit_dialog, container, false)
        // The save button starts with the disabled-looking background, and onItemClick switches it
        // to the primary one. The button is still clickable meanwhile.
        v.findViewById<Button>(R.id.zone_details_edit_dialog_save).background = ContextCompat.getDrawable(context!!, R.drawable.primary_disabled_color_rounded_shape_ripple)
        initializeNumberPicker(v)
        initializeTimerSpinners(v)
        initializeScheduleTypeList(v)
        addButtonListeners(v)
        return v
    }
    @Suppress("DEPRECATION")
    private fun addButtonListeners(v : View){
        v.findViewById<Button>(R.id.zone_details_edit_dialog_dismiss).setOnClickListener { dismiss() }
        v.findViewById<Button>(R.id.zone_details_edit_dialog_save).setOnClickListener { onSave() }
    }
    private fun initializeNumberPicker(v: View){
        val numberPicker = v.findViewById<TermaNumberPicker>(R.id.zone_details_edit_set_temp)
        if (setTemperature != null) {
            logger.debug("initializeNumberPicker to currentValue: ${setTemperature!!.roundToInt()}")
            // Rounds to the nearest whole degree, so 21.5 becomes 22.
            numberPicker.setCurrentValue(setTemperature!!.roundToInt())
        }
    }
    private fun initializeScheduleTypeList(v: View){
        val list = v.findViewById<ListView>(R.id.zone_details_edit_schedule_type)
        // The list shows every CommandLifetime value in declaration order, so positions match the
        // enum order.
        list.adapter =
            ZoneDetailsScheduleTypeAdapter(
                context!!,
                CommandLifetime.values().toList()
            )
        //will trigger when user selects any list item
        list.onItemClickListener = AdapterView.OnItemClickListener { _, view, position, _ ->
            onItemClick(view, position, list, v)
        }
    }


    private fun initializeTimerSpinners(v: View) {
        // With wrapping off, scrolling past 6 stops instead of jumping back to 0.
        with(v.findViewById<NumberPicker>(R.id.zone_dialog_edit_days)) {
            minValue = 0
            maxValue = 6
            wrapSelectorWheel = false
            setOnValueChangedListener { _, _, newVal -> viewDaysInSeconds = newVal }
        }
        with(v.findViewById<NumberPicker>(R.id.zone_dialog_edit_hours)) {
            minValue = 0
            maxValue = 23
            wrapSelectorWheel = false
            setOnValueChangedListener { _, _, newVal -> viewHoursInSeconds = newVal }
        }
        with(v.findViewById<NumberPicker>(R.id.zone_dialog_edit_minutes)) {
            minValue = 0
            maxValue = minutesRange.size - 1
            wrapSelectorWheel = false
            displayedValues = minutesRange
            // newVal is an index into minutesRange, so it is converted back to minutes here; index
            // 11 gives 55.
            setOnValueChangedListener { _, _, newVal -> viewMinutesInSeconds = minutesRange[newVal].toInt() }
        }
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Anchors the dialog to the top of the screen.
        dialog.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        return dialog
    }
    private fun onItemClick(rowView: View, position: Int, list: ListView, v: View) {
        val item = list.getItemAtPosition(position)
        // The cast holds because the adapter was built only from CommandLifetime values.
        selectedScheduleType = item as CommandLifetime
        v.findViewById<Button>(R.id.zone_details_edit_dialog_save).background = ContextCompat.getDrawable(context!!, R.drawable.primary_color_rounded_shape_ripple)
        // INVISIBLE keeps the duration container's space in the layout, so the dialog does not
        // resize when switching types.
        if(selectedScheduleType == CommandLifetime.GivenTime){
            view!!.findViewById<ConstraintLayout>(R.id.zone_edit_dialog_edit_container).visibility = View.VISIBLE
        }else{
            view!!.findViewById<ConstraintLayout>(R.id.zone_edit_dialog_edit_container).visibility = View.INVISIBLE
        }
        rowView.isSelected = true
    }
    private fun onSave(){
        val scheduleType = selectedScheduleType
        if(scheduleType == null) {
            ToastService.toast(context!!, getString(R.string.zone_edit_select_command_lifetime))
        } else {
            // A duration is checked only for GivenTime; other lifetimes skip straight to saving.
            if (scheduleType == CommandLifetime.GivenTime && !validateDuration()) {
                ToastService.toast(context!!, getString(R.string.zone_edit_select_valid_duration))
            }else{
                val temperature = view!!.findViewById<TermaNumberPicker>(R.id.zone_details_edit_set_temp).getCurrentValue().toDouble()
                // A duration is sent only for GivenTime; for every other lifetime it is null.
                val duration = if ( selectedScheduleType == CommandLifetime.GivenTime ) getDurationInSeconds() else null
                val temperatureSettings = TemperatureSettings(zoneName, scheduleType, temperature, duration)
                // The dialog is dismissed before the callback runs, so the callback must not rely
                // on this dialog's views.
                dismiss()
                onTemperatureSet.invoke(temperatureSettings)
            }
        }
    }
    private fun validateDuration(): Boolean {
        val currentDuration = getDurationInSeconds()
        return (currentDuration <= maxDurationInSeconds && minDurationInSeconds <= currentDuration)
    }
    /**
     * Uses Long arithmetic. For example, 1 day, 2 hours and index 6 (30 min) gives 86400 + 7200 +
     * 1800 = 95400.
     */
    private fun getDurationInSeconds(): Long = viewDaysInSeconds * 24L * 60 * 60 + viewHoursInSeconds * 60L * 60 + viewMinutesInSeconds * 60L

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
