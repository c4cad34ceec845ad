/*
 * Collects free text in a dialog inflated from fragment_report_issue and hands it to its owner
 * through the onSave callback.
 */
package com.garranex.mobile.fragments.devices.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.garranex.mobile.R
import com.garranex.mobile.view.components.TermaBlurDialog

/**
 * Dialog for describing an issue with the current device. The text goes to onSave unchecked; the
 * caller checks its length and closes the dialog once the report is sent.
 */
class ReportIssueFragment : TermaBlurDialog() {

    /**
     * Defaults to doing nothing, so a tap on send before the owner sets it has no effect.
     */
    var onSave: (text: String) -> Unit = { }

    /**
     * Lets the owner close the dialog once its send has finished.
     */
    fun close() {
        dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_report_issue, container, false)

        view.findViewById<Button>(R.id.cancel_button).setOnClickListener {
            close()
        }

        // Send does not dismiss: the dialog stays open until the report succeeds.
        view.findViewById<Button>(R.id.save_button).setOnClickListener {
            // The field is read at tap time, so each tap sends what it holds then; two taps call
            // onSave twice.
            onSave(view.findViewById<EditText>(R.id.report_issue_input).text.toString())
        }

        return view
    }
}
