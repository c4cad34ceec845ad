/*
 * Shows one schedule in a blurred dialog anchored at the bottom of the screen, with edit, delete,
 * cancel and optional select buttons whose taps go to callbacks set by the caller. The schedule
 * and the select-button flag come from the constructor and are written to the saved-instance
 * bundle, with the schedule as JSON. They are read back in onCreate, before onCreateView builds
 * the buttons from them. The callbacks are plain properties and are not in the bundle, so a
 * recreated dialog has the empty defaults until the caller assigns them again.
 */
package com.garranex.mobile.fragments.schedules

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.schedule.Schedule
import com.garranex.mobile.core.providers.extensions.JsonConvert
import com.garranex.mobile.core.utils.TermaColors
import com.garranex.mobile.view.components.TermaBlurDialog
import com.garranex.mobile.view.components.setGravity

class ScheduleDialogFragment(
    private var schedule: Schedule,
    private var showSelectButton: Boolean
) : TermaBlurDialog() {

    /**
     * Used when the framework recreates the dialog; onCreate then replaces the empty schedule and
     * false flag with the values from the saved bundle.
     */
    constructor() : this(Schedule.empty(), false)

    /**
     * Each callback defaults to a no-op, so every button still works if its callback is never set.
     */
    var onEditButtonClicked: () -> Unit = { }
    var onDeleteButtonClicked: () -> Unit = { }
    var onSelectButtonClicked: () -> Unit = { }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("schedule", JsonConvert.serialize(schedule))
        outState.putBoolean("showSelectButton", showSelectButton)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on recreation; if the bundle has no schedule string, the schedule from the
        // constructor stays.
        if (savedInstanceState != null) {
            savedInstanceState.getString("schedule")?.let {
                schedule = JsonConvert.deserialize<Schedule>(it)
            }
            showSelectButton = savedInstanceState.getBoolean("showSelectButton")
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_schedule_dialog, container, false)

        view.findViewById<Button>(R.id.schedules_dialog_edit_button).setOnClickListener {
            // Edit calls back before dismissing, while delete and select dismiss first and then
            // call back.
            onEditButtonClicked()
            dismiss()
        }

        // Default schedules get no delete button; the listener below is still attached to the
        // hidden button.
        if (schedule.default) {
            view.findViewById<Button>(R.id.schedules_dialog_delete_button).visibility = View.GONE
        }

        view.findViewById<Button>(R.id.schedules_dialog_delete_button).setOnClickListener {
            dismiss()
            onDeleteButtonClicked()
        }

        view.findViewById<Button>(R.id.schedules_dialog_cancel_button).setOnClickListener {
            dismiss()
        }

        view.findViewById<TextView>(R.id.scheduleName).text = schedule.name

        // When the select button is shown, the edit button is restyled with the default cell
        // background and foreground color.
        if (!showSelectButton) {
            view.findViewById<Button>(R.id.schedules_dialog_select_button).visibility = View.GONE
        } else {
            view.findViewById<Button>(R.id.schedules_dialog_select_button).setOnClickListener {
                dismiss()
                onSelectButtonClicked()
            }
            val editButton = view.findViewById<Button>(R.id.schedules_dialog_edit_button)

            editButton.setBackgroundResource(R.drawable.default_cell_background)
            editButton.setTextColor(TermaColors.getColor(editButton.context, R.color.terma_default_cell_foreground_color))
        }

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
