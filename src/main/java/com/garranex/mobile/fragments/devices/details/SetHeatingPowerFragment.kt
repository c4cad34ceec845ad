/*
 * Shows a blur dialog where the user picks a heating power from a fixed list of wattages, and
 * passes the pick to onSave when Save is pressed. The list depends on the device type: thirteen
 * values for Heater and two for any other type. The pick lives in currentValue. The picker
 * listener updates it, onSaveInstanceState writes it and onCreate reads it back, so a recreated
 * dialog reopens at the last pick. Cancel, or a touch outside the dialog, closes it without
 * calling onSave.
 */
package com.garranex.mobile.fragments.devices.details

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.NumberPicker

import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.house.DeviceTypes
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.view.components.TermaBlurDialog

class SetHeatingPowerFragment(inputValue: Int?, type: DeviceTypes): TermaBlurDialog() {

    private val logger: ILogger = ServiceProvider.getLogger(SetHeatingPowerFragment::class)
    private val options: ArrayList<Int> = getHeaterPowerOptions(type)
    /**
     * A null input falls back to the lowest option, for example 120 for a Heater.
     */
    private var currentValue = inputValue ?: options.first()

    /**
     * The caller sets this after constructing the dialog, and it receives watts, not a picker
     * index.
     */
    var onSave: (value: Int) -> Unit = { }

    /**
     * Used when the system recreates the dialog; it then opens at the first option and onSave is
     * the empty default.
     */
    constructor() : this(null, DeviceTypes.Heater)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        logger.debug("Setting heating to $currentValue")
        val view = inflater.inflate(R.layout.fragment_set_heat_power, container, false)

        view.findViewById<NumberPicker>(R.id.input_heating_power).apply {
            minValue = 0
            // The picker works on indexes into options, so for the Heater list it runs from 0 to
            // 12. displayedValues labels each index, so index 0 shows "120 W".
            maxValue = options.size - 1
            wrapSelectorWheel = false
            displayedValues = options.map { "$it W" }.toTypedArray()
            // This converts the wattage back to its index so the wheel opens on the current
            // choice.
            value = options.indexOf(currentValue)
            setOnValueChangedListener { _, _, newVal ->
                currentValue = options[newVal]
                logger.debug("Setting heating to $currentValue")
            }
        }

        view.findViewById<Button>(R.id.cancel_button).setOnClickListener {
            dismiss()
        }

        val doneButton = view.findViewById<Button>(R.id.save_button)
        doneButton.setOnClickListener {
            onSave(currentValue)
            dismiss()
        }

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key must match the one read in onCreate.
        outState.putInt("currentValue", currentValue)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.also {
            // This runs before onCreateView, so the restored value is what the picker opens on.
            currentValue = it.getInt("currentValue")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A touch outside dismisses the dialog the same way Cancel does, without calling onSave.
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    private fun getHeaterPowerOptions(type: DeviceTypes): ArrayList<Int> {
        return if (type == DeviceTypes.Heater) {
            arrayListOf(120, 200, 300, 400, 500, 600, 700, 800, 1000, 1200, 1500, 1800, 2000)
        } else {
            arrayListOf(1000, 2000)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
