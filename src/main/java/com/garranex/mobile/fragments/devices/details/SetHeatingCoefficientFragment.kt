package com.garranex.mobile.fragments.devices.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.NumberPicker

import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.telemetry.TelemetryConstants
import com.garranex.mobile.view.components.TermaBlurDialog

/**
 * Picks the heating coefficient in percent, from TelemetryConstants.getHeatingCoefficientLabels
 * (50 to 100), and hands it to onSave.
 */
class SetHeatingCoefficientFragment(private var currentValue: Int) : TermaBlurDialog() {

    private val options = TelemetryConstants.getHeatingCoefficientLabels()

    var onSave: (percent: Int) -> Unit = { }

    /**
     * Used when the system recreates the dialog; it then opens at the first option and onSave is
     * the empty default.
     */
    constructor() : this(0)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_set_heating_coefficient, container, false)

        // The picker holds an index into options; a value not among them shows the first option.
        view.findViewById<NumberPicker>(R.id.input_heating_coefficient).apply {
            minValue = 0
            maxValue = options.size - 1
            wrapSelectorWheel = false
            displayedValues = options.map { "$it %" }.toTypedArray()
            value = options.indexOf(currentValue.toString())
            setOnValueChangedListener { _, _, newVal ->
                currentValue = options[newVal].toInt()
            }
        }

        view.findViewById<Button>(R.id.cancel_button).setOnClickListener {
            dismiss()
        }

        view.findViewById<Button>(R.id.save_button).setOnClickListener {
            onSave(currentValue)
            dismiss()
        }

        return view
    }
}
