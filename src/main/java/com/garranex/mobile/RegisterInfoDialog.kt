/*
 * Shows registration information in a blurred dialog pinned to the top centre of the screen. Its
 * next button closes the dialog and then runs onRegistrationNextButtonClick, which callers set
 * before showing it.
 */
package com.garranex.mobile

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.garranex.mobile.view.components.TermaBlurDialog
import com.garranex.mobile.view.components.setGravity

class RegisterInfoDialog : TermaBlurDialog() {

    /**
     * Does nothing by default, so the button only closes the dialog unless a caller assigns this.
     */
    var onRegistrationNextButtonClick: () -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        return dialog
    }

    fun close() {
        dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_registration_info, container, false).apply {

                // Dismissal comes first, so the callback runs after the dialog has already begun
                // closing.
                findViewById<Button>(R.id.registration_next_button).setOnClickListener{
                    close()
                    onRegistrationNextButtonClick()
                }
            }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
