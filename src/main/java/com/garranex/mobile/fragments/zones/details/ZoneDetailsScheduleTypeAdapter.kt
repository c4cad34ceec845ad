/*
 * Lists CommandLifetime choices with the schedule_type_item layout, labelling each row with the
 * localized string for its value.
 */
package com.garranex.mobile.fragments.zones.details

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.schedule.CommandLifetime
import com.garranex.mobile.view.components.TermaListAdapter

class ZoneDetailsScheduleTypeAdapter(context: Context, val items: List<CommandLifetime>) : TermaListAdapter<CommandLifetime>(context, R.layout.schedule_type_item, items) {
    /**
     * Fills the given convertView in place and returns it, so that view must contain a
     * schedule_type_name TextView.
     */
    override fun getItemView(position: Int, convertView: View, parent: ViewGroup): View {
        val item = getItem(position)
        // Any other value, including a null item, gets an empty label.
        val name = when (item) {
            CommandLifetime.ScheduleChange -> context.getString(R.string.temperature_change_item_schedule_change)
            CommandLifetime.GivenTime -> context.getString(R.string.temperature_change_item_given_time)
            CommandLifetime.UserEnd -> context.getString(R.string.temperature_change_item_user_end)
            else -> ""
        }
        val view = convertView.findViewById<TextView>(R.id.schedule_type_name)
        view.text = name
        return convertView
    }
}
