/*
 * Lists schedules, each row showing its name and the icon from ecoType(), and highlights one
 * selected row with the primary rounded background and white text. Every view returned by
 * getItemView is appended to views. setSelection restyles rows through that list by position
 * instead of rebinding them, then calls notifyDataSetChanged.
 */
package com.garranex.mobile.fragments.schedules

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.schedule.Schedule
import com.garranex.mobile.core.utils.TermaColors
import com.garranex.mobile.view.components.TermaListAdapter

class SchedulesListAdapter(
    context: Context,
    items: List<Schedule>,
    private var selectedPosition: Int? = null
) : TermaListAdapter<Schedule>(
    context = context, resourceId = R.layout.schedule_row, objects = items
) {

    /**
     * Grows by one on each getItemView call for a non-null item; entries are never removed.
     */
    private val views: MutableList<View> = mutableListOf()

    override fun getItemView(position: Int, convertView: View, parent: ViewGroup): View {
        val item = getItem(position)
        // A missing item leaves the recycled view as it was.
        if (item == null)
            return convertView

        convertView.findViewById<ImageButton>(R.id.action_button).visibility = View.INVISIBLE
        convertView.findViewById<TextView>(R.id.schedule_row_name).text = item.name
        convertView.findViewById<ImageView>(R.id.schedule_row_icon)
            .setImageResource(item.ecoType().icon())
        convertView.tag = position

        // Only the selected position is highlighted here; removing the highlight from the previous
        // row happens in setSelection.
        if (selectedPosition != null && position == selectedPosition) {
            convertView.setBackgroundResource(R.drawable.primary_color_rounded_shape)
            convertView.findViewById<TextView>(R.id.schedule_row_name).setTextColor(Color.WHITE)
        }

        views.add(convertView)
        return convertView
    }

    fun setSelection(position: Int) {
        if (selectedPosition != null) {
            views[selectedPosition!!].setBackgroundResource(R.drawable.default_cell_background)
            views[selectedPosition!!].findViewById<TextView>(R.id.schedule_row_name).setTextColor(TermaColors.getColor(context, R.color.terma_default_cell_foreground_color))
        }

        // An out-of-range position leaves selectedPosition unchanged even though the old row was
        // already reset; with 3 views, setSelection(5) only clears the old highlight.
        if (views.size > position) {
            views[position].setBackgroundResource(R.drawable.primary_color_rounded_shape)
            views[position].findViewById<TextView>(R.id.schedule_row_name).setTextColor(Color.WHITE)
            selectedPosition = position
        }

        notifyDataSetChanged()
    }
}
