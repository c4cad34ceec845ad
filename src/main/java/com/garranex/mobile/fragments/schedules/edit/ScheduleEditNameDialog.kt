/*
 * Shows a dialog for typing a name, validates its length against from and to, and passes the typed
 * text to onSave when save is pressed. Callers assign onSave after construction. The dialog does
 * not close itself on save, so the caller dismisses it through close(). The type picks the header,
 * hint and save-button label, and only initialValue is carried across recreation through the
 * saved-state bundle.
 */
package com.garranex.mobile.fragments.schedules.edit

import android.app.Dialog
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.garranex.mobile.R
import com.garranex.mobile.core.utils.InputValidators
import com.garranex.mobile.core.utils.toText
import com.garranex.mobile.view.components.TermaBlurDialog
import com.garranex.mobile.view.components.setGravity
import com.garranex.mobile.view.components.common.hookUiValidatorEvents

class ScheduleEditNameDialog(
    private var initialValue: String?,
    private val from: Int,
    private val to: Int,
    private val type: ScheduleEditNameDialogType? = null
) : TermaBlurDialog() {
    /**
     * Receives the current input text on each save tap. It defaults to a no-op and, as a plain
     * property, is not kept in saved state.
     */
    var onSave = { _ : String -> }

    /**
     * Used when the fragment is rebuilt without arguments: the limits fall back to 3 and 30 and
     * the type to Default, so the header stays visible, while the text returns from saved state.
     */
    constructor() : this(null, 3, 30, ScheduleEditNameDialogType.Default)

    fun close() {
        dismiss()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // An empty or null value writes nothing, so getString later yields null. For example, an
        // initial value of "" comes back as null, and the input is then hooked without a starting
        // text.
        if (!initialValue.isNullOrEmpty()) {
            outState.putString("initialValue", initialValue)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        savedInstanceState?.let {
            initialValue = savedInstanceState.getString("initialValue")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_schedule_edit_name_dialog, container, false)
        val scheduleHeader = view.findViewById<TextView>(R.id.schedule_edit_name_inputs_header)
        val scheduleNameInput = view.findViewById<EditText>(R.id.schedule_edit_name_input)

        scheduleNameInput.setText(initialValue)
        // The filter caps typing at 30 characters regardless of to, which the validator receives
        // separately.
        scheduleNameInput.filters = arrayOf(InputFilter.LengthFilter(30))

        // The overload taking the starting text is used only when one exists. Both branches check
        // the current text against the same from-to range.
        if (initialValue != null) {
            initialValue?.let {
                scheduleNameInput.hookUiValidatorEvents(it) {
                    InputValidators.requiredLength(requireContext(), scheduleNameInput.toText(), R.string.schedule_edit_name, from, to, false)
                }
            }
        } else {
            scheduleNameInput.hookUiValidatorEvents {
                InputValidators.requiredLength(requireContext(), scheduleNameInput.toText(), R.string.schedule_edit_name, from, to, false)
            }
        }

        view.findViewById<Button>(R.id.schedule_edit_name_save)
            .setOnClickListener {
                // Looks the input up through requireView at click time and passes its current
                // text. The dialog stays open afterwards.
                onSave(requireView().findViewById<EditText>(R.id.schedule_edit_name_input).text.toString())
            }

        view.findViewById<Button>(R.id.schedule_edit_name_cancel)
            .setOnClickListener {
                close()
            }

        // A null type, which is the primary constructor's default, hides the header and sets no
        // hint. Default keeps the layout's own header and save label and only sets the hint.
        if (type != null) {
            scheduleNameInput.setHint(R.string.schedule_edit_name)
            if (type == ScheduleEditNameDialogType.NewSchedule) {
                scheduleHeader.setText(R.string.create_schedule_header)
                view.findViewById<Button>(R.id.schedule_edit_name_save)
                    .setText(R.string.general_add)
            }

            if (type == ScheduleEditNameDialogType.UpdateScheduleName) {
                scheduleHeader.setText(R.string.update_schedule_name)
                view.findViewById<Button>(R.id.schedule_edit_name_save)
                    .setText(R.string.general_change)
            }

            if (type == ScheduleEditNameDialogType.UpdateZoneName) {
                scheduleHeader.setText(R.string.update_zone_name)
                view.findViewById<Button>(R.id.schedule_edit_name_save)
                    .setText(R.string.general_change)
            }

            if (type == ScheduleEditNameDialogType.UpdateDeviceName) {
                scheduleHeader.setText(R.string.update_device_name)
                view.findViewById<Button>(R.id.schedule_edit_name_save)
                    .setText(R.string.general_change)
            }
        } else {
            scheduleHeader.visibility = View.GONE
        }

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.TOP)

        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
