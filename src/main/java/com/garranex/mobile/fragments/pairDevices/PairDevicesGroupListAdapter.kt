/*
 * Binds each device in the list to a pair_device_group_row, showing its name and marking the row
 * whose identifier matches the selected identifier with a visible checkbox and the primary text
 * color. Each row's tag is set to the device identifier.
 */
package com.garranex.mobile.fragments.pairDevices

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.utils.TermaColors
import com.garranex.mobile.view.components.TermaListAdapter

class PairDevicesGroupListAdapter(
    context: Context,
    val items: List<HouseDeviceModel>,
    private val selected: String?
) :
    TermaListAdapter<HouseDeviceModel>(context, R.layout.pair_device_group_row, items) {

    /**
     * Holds the same list passed in as items; getCount reports its size.
     */
    private var devices: List<HouseDeviceModel> = items

    override fun getItemView(position: Int, convertView: View, parent: ViewGroup): View {
        // A position with no item returns the view unchanged, without binding it.
        val item = getItem(position) ?: return convertView

        convertView.let { view ->
            val nameTextView =
                view.findViewById<TextView>(R.id.pair_device_row_device_name)
            val checkbox = view.findViewById<ImageView>(R.id.pair_devices_checkbox)
            // The checkbox and text color are reset first, so a view that was earlier bound to a
            // selected device does not keep the checkbox or the primary color.
            checkbox.visibility = View.GONE

            nameTextView.setTextColor(
                TermaColors.getColor(
                    context, R.color.terma_default_cell_foreground_color
                )
            )
            // A null selected leaves every row unmarked. The match ignores case, so "AB12" matches
            // "ab12".
            selected?.let { deviceIdentifier ->
                if (item.deviceIdentifier.equals(deviceIdentifier, ignoreCase = true)) {
                    checkbox.visibility = View.VISIBLE
                    nameTextView.setTextColor(TermaColors.primary)
                }
            }

            nameTextView.text = item.name
            view.tag = item.deviceIdentifier
        }

        return convertView
    }

    override fun getCount(): Int {
        return devices.size
    }
}
