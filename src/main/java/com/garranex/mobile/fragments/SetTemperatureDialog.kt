/*
 * Shows a TermaBlurDialog with a number picker for a temperature, pinned near the top of the
 * screen. The picker starts at initialValue rounded to a whole number. Save dismisses the dialog
 * and passes the picker's integer back to onSave as a Double. initialValue is written to the
 * saved-state Bundle and read back in onCreate before onCreateView uses it. onSave is not saved,
 * so a restored instance keeps the no-op default.
 */
package com.garranex.mobile.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.garranex.mobile.R
import com.garranex.mobile.view.components.TermaBlurDialog
import com.garranex.mobile.view.components.TermaNumberPicker
import com.garranex.mobile.view.components.setGravity
import kotlin.math.roundToInt

class SetTemperatureDialog(
    private var initialValue: Double
) : TermaBlurDialog() {
    var onSave: (Double) -> Unit = {}

    constructor() : this(0.0)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Without this key, a recreated dialog would fall back to the no-argument constructor's
        // 0.0.
        outState.putDouble("initialValue", initialValue)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            initialValue = savedInstanceState.getDouble("initialValue")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_set_temperature_dialog, container, false)
        val tempPicker = view.findViewById<TermaNumberPicker>(R.id.temp_number_picker)
        // The value is rounded to the nearest integer: 21.5 becomes 22 and 21.4 becomes 21. Saved
        // values are therefore always whole, for example 22.0. roundToInt throws on NaN.
        tempPicker.setCurrentValue(initialValue.roundToInt())

        view.findViewById<Button>(R.id.cancel_button).setOnClickListener {
            dismiss()
        }

        view.findViewById<Button>(R.id.save_set_temperature_dialog).setOnClickListener {
            dismiss()
            onSave.invoke(tempPicker.getCurrentValue().toDouble())
        }
        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
