/*
 * Shows the device pairing info as a blurred dialog pinned to the top center of the screen. Its
 * layout's only wired control is a button that dismisses the dialog.
 */
package com.garranex.mobile.fragments.devices

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.garranex.mobile.R
import com.garranex.mobile.view.components.TermaBlurDialog
import com.garranex.mobile.view.components.setGravity

class DeviceParingInfoDialog() : TermaBlurDialog() {
    fun close() {
        this.dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_device_parring_info, container, false)

        // Despite the variable name, the next button has one job, which is to close the dialog.
        val okCancel = view.findViewById<Button>(R.id.paring_next_button)
        okCancel.setOnClickListener {
            this.close()
        }

        return view;
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Changes the window gravity from the default centered position so the dialog sits at the
        // top.
        dialog.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
