/*
 * Fills one device row with data from the DeviceData at the given position: the name, a colour
 * change for expired devices, a battery icon, a state icon with tooltip, and an underscore that
 * stays only in landscape. The row layout is handed to the base TermaListAdapter, and getItemView
 * receives a non-null row view, fills it and returns it.
 */
package com.garranex.mobile.fragments.devices.list

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.house.extensions.isBatteryPowered
import com.garranex.mobile.core.api.models.house.extensions.isSensor
import com.garranex.mobile.core.utils.TermaColors
import com.garranex.mobile.fragments.devices.DeviceData
import com.garranex.mobile.isLandscapeMode
import com.garranex.mobile.view.components.TermaListAdapter
import com.garranex.mobile.view.components.TooltipHelper

internal class DevicesListAdapter(context: Context, items: List<DeviceData>) :
    TermaListAdapter<DeviceData>(context, R.layout.device_row, items) {

    @SuppressLint("CutPasteId")
    override fun getItemView(position: Int, convertView: View, parent: ViewGroup): View {
        // If there is no item at this position, the row is returned unchanged.
        val objRef = getItem(position) ?: return convertView

        // The action button is hidden on every device row.
        convertView.findViewById<ImageButton>(R.id.action_button).visibility = View.INVISIBLE

        val devName = convertView.findViewById<TextView>(R.id.device_row_name_text)
        devName.text = objRef.device.name

        // Only expired devices get the expired foreground colour on the name; otherwise the text
        // colour is not touched here.
        if (objRef.isExpired()) {
            convertView.findViewById<TextView>(R.id.device_row_name_text).setTextColor(
                TermaColors.getColor(
                    context,
                    R.color.terma_expired_cell_foreground_color
                )
            )
        }

        // Battery-powered devices get an icon chosen and tinted from their battery state; others
        // hide the icon with INVISIBLE, so it still takes up its space in the row.
        if (objRef.device.isBatteryPowered()) {
            convertView.findViewById<ImageButton>(R.id.battery_icon_imageview).apply {
                setImageResource(objRef.getBatteryStatusImgResource())
                setColorFilter(objRef.batteryColor(context))
            }
        } else {
            convertView.findViewById<ImageButton>(R.id.battery_icon_imageview).apply {
                visibility = View.INVISIBLE
            }
        }

        val deviceStateIcon = convertView.findViewById<ImageView>(R.id.device_group_state_icon)
        // Sensors drop the state icon with GONE, which frees its space; other devices get the icon
        // and its tooltip from their telemetry through TooltipHelper, which is also given the
        // wrapper view.
        if (objRef.device.type.isSensor()) {
            deviceStateIcon.visibility = View.GONE
        } else {
            val deviceStateIconWrapper =
                convertView.findViewById<View>(R.id.device_group_state_icon_wrapper)
            TooltipHelper().setupTooltipIconForDeviceState(
                objRef.telemetry,
                context,
                deviceStateIcon,
                deviceStateIconWrapper
            )
        }

        // Hide the underscore in portrait mode
        if (!context.isLandscapeMode) {
            // The lookup is nullable, so a layout without an underscore view is left as it is.
            val underscore = convertView.findViewById<View?>(R.id.device_row_underscore)
            underscore?.visibility = View.GONE
        }

        return convertView
    }
}
