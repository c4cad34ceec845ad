/*
 * Blurred dialog with three buttons: cancel, set temperature and restore schedule. The host
 * assigns the two callbacks, and each button closes the dialog.
 */
package com.garranex.mobile.fragments.zones.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.garranex.mobile.R
import com.garranex.mobile.view.components.TermaBlurDialog

class ManualModeDialogFragment : TermaBlurDialog() {

    /**
     * Defaults are no-ops, so a click before the host assigns a callback only closes the dialog.
     */
    var onTemperatureSet: () -> Unit = {}
    var restoreSchedule: () -> Unit = {}

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val dialogView = inflater.inflate(R.layout.fragment_manual_mode_dialog, container, false)

        dialogView.findViewById<Button>(R.id.manual_mode_dialog_cancel_button).setOnClickListener {
            dismiss()
        }
        dialogView.findViewById<Button>(R.id.zone_set_temperature).setOnClickListener {
            // The callback runs before dismiss, while the dialog is still showing.
            onTemperatureSet()
            dismiss()
        }
        dialogView.findViewById<Button>(R.id.zone_restore_schedule).setOnClickListener {
            restoreSchedule()
            dismiss()
        }

        return dialogView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
