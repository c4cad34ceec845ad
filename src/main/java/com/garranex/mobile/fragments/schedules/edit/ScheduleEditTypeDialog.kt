/*
 * Lists every schedule type as a localized single-choice row, checks the current one, and reports
 * the tapped type through onSave before dismissing. The rows follow the order of
 * ScheduleType.values(), so a list position indexes straight into scheduleTypes. Cancel dismisses
 * without calling onSave, and only the chosen type survives recreation.
 */
package com.garranex.mobile.fragments.schedules.edit

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.schedule.ScheduleType
import com.garranex.mobile.core.api.models.schedule.translationLabel
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.ILocalizationProvider
import com.garranex.mobile.core.utils.dpToPx
import com.garranex.mobile.view.components.TermaBlurDialog
import com.garranex.mobile.view.components.setGravity
import org.kodein.di.Instance
import org.kodein.di.TT
import org.kodein.di.TypeReference

class ScheduleEditTypeDialog(
    private var initialValue: ScheduleType = ScheduleType.AllWeek,
) : TermaBlurDialog() {
    var onSave: (ScheduleType) -> Unit = {}

    /**
     * Fixed to the enum's declaration order, which the adapter labels, the checked index and the
     * click positions all share.
     */
    private val scheduleTypes: Array<ScheduleType> = ScheduleType.values()
    /**
     * Fetched from the service container through Kodein and read only while building the row
     * labels.
     */
    private val localizationProvider: ILocalizationProvider by ServiceProvider.fetch.Instance(TT(object : TypeReference<ILocalizationProvider>() {}), null)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored as a string and parsed back with valueOf in onCreate, so the text must match a
        // constant's name.
        outState.putString("initialValue", initialValue.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        savedInstanceState?.let {
            savedInstanceState.getString("initialValue").let {
                // A missing or blank entry keeps the constructor value, which is AllWeek by
                // default.
                if (!it.isNullOrBlank()) {
                    initialValue = ScheduleType.valueOf(it)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_schedule_edit_type_dialog, container, false)
        val listView = view.findViewById<ListView>(R.id.schedule_edit_types_list)

        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.adapter = ArrayAdapter(requireContext(), R.layout.simple_list_item, scheduleTypes.map {
            localizationProvider.translate(it.translationLabel)
        })
        // indexOf cannot return -1 here, because initialValue is always one of the values in
        // scheduleTypes.
        listView.setItemChecked(scheduleTypes.indexOf(initialValue), true)
        listView.setOnItemClickListener { _, view, position, _ ->
            view.isSelected = true
            // onSave runs before dismiss. Tapping the row that is already checked still reports
            // that type.
            onSave(scheduleTypes[position])
            dismiss()
        }
        // Spaces rows 5 dp apart, converted to pixels for the current display.
        listView.dividerHeight = dpToPx(5)

        view.findViewById<Button>(R.id.schedule_edit_type_cancel)
            .setOnClickListener {
                dismiss()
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
