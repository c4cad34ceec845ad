/*
 * Shows a dialog with a wheel of fixed distance options in kilometres and reports the chosen one
 * in metres. The constructor's range is taken in metres and divided by 1000 to find the starting
 * option. Submitting passes the selected option times 1000 to onActionButtonClicked, while
 * cancelling only dismisses.
 */
package com.garranex.mobile.fragments.settings

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.NumberPicker
import com.garranex.mobile.R
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.view.components.TermaBlurDialog
import com.garranex.mobile.view.components.setGravity

class RangeDialogFragment(private var range: Int) : TermaBlurDialog() {
    var logger: ILogger = ServiceProvider.getLogger(RangeDialogFragment::class)
    /**
     * Receives the chosen distance in metres; the default does nothing, so a result is only
     * delivered if this is assigned.
     */
    var onActionButtonClicked: ((Int) -> Unit) = {}
    private val rangeOptions = listOf(1, 2, 3, 5, 10, 15, 20, 25, 30)

    /**
     * Used when the system recreates the dialog; it then opens at the first option and its callback
     * is the empty default.
     */
    constructor() : this(0)

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val inflate = inflater.inflate(R.layout.fragment_range_dialog, container, false)
        val picker = inflate.findViewById<NumberPicker>(R.id.input_range)
        inflate.findViewById<Button>(R.id.cancel_button).setOnClickListener {
            dismiss()
        }
        inflate.findViewById<Button>(R.id.submit_button).setOnClickListener {
            // Reads the wheel position directly rather than range; for index 3 this sends 5 * 1000
            // = 5000.
            onActionButtonClicked.invoke(rangeOptions[picker.value] * 1000)
            dismiss()
        }

        // Initialize and configure the NumberPicker
        picker.apply {
            minValue = 0
            maxValue = rangeOptions.size - 1
            wrapSelectorWheel = false
            displayedValues = rangeOptions.map { "$it km" }.toTypedArray()
            // E.g. range 5000 gives 5, which is index 3, so the wheel opens on "5 km"; a value not
            // in the list, such as 7000 or 0, gives index -1, which the picker clamps to its
            // minimum, the first option.
            value = rangeOptions.indexOf(range / 1000)
            setOnValueChangedListener { _, _, newVal ->
                range = rangeOptions[newVal]
                logger.debug("Change 2 $range")
            }
        }
        return inflate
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
