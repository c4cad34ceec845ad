/*
 * Turns a mixed list of zone headers and DeviceData entries into ListView rows, inflating a fresh
 * view for each position rather than reusing the recycled one. Header rows show the zone name and
 * are disabled. Device rows show the name, with an expiry colour when expired, plus a battery icon
 * and a state icon with a tooltip. Each device row carries the device identifier as its tag, which
 * the fragment's click listener uses to find the device again. getViewTypeCount and
 * getItemViewType together give every position its own view type.
 */
package com.garranex.mobile.fragments.devices.groupList

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.house.extensions.isBatteryPowered
import com.garranex.mobile.core.api.models.house.extensions.isSensor
import com.garranex.mobile.core.utils.dpToPx
import com.garranex.mobile.core.utils.TermaColors
import com.garranex.mobile.fragments.devices.DeviceData
import com.garranex.mobile.view.components.TooltipHelper
import com.garranex.mobile.isLandscapeMode

class DevicesGroupListAdapter (private val context: Context, private val items: List<DeviceGroupsListItem>): BaseAdapter(){

    var inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * This gives one view type per position, matching getItemViewType. ListView rejects a type
     * count of zero, which is why the fragment sets no adapter for an empty list.
     */
    override fun getViewTypeCount(): Int {
        return count
    }

    override fun getItem(i: Int): Any {
        return items[i]
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun isEnabled(position: Int): Boolean {
        // Disabled header rows can't be selected and don't fire the item click listener.
        return !items[position].isHeader
    }

    override fun getView(position: Int, row: View?, parent: ViewGroup?): View {
        val view = when(items[position].isHeader) {
            true -> {
                // The recycled row is ignored, and each row is inflated without a parent.
                val s = inflater.inflate(R.layout.device_group_header, null)
                // The casts rely on every header being a DeviceGroupHeader and every other item
                // being DeviceData. Any other type throws ClassCastException.
                s.findViewById<TextView>(R.id.devices_group_header_text).text = (items[position] as DeviceGroupHeader).header
                s.setPadding(0, dpToPx(10), 0, dpToPx(10))
                s
            }

            false -> {
                val deviceData = items[position] as DeviceData
                val s = inflater.inflate(R.layout.device_group_row, null)
                // INVISIBLE hides the button but keeps its space, so all rows stay aligned.
                s.findViewById<ImageButton>(R.id.action_button).visibility = View.INVISIBLE
                s.findViewById<TextView>(R.id.device_group_row_name_text).text = deviceData.device.name

                if(deviceData.isExpired()) {
                    val expiredColor = TermaColors.getColor(context, R.color.terma_expired_cell_foreground_color)
                    s.findViewById<TextView>(R.id.device_group_row_name_text).setTextColor(expiredColor)
                }

                // Battery-powered devices get a status icon tinted by battery level. Other devices
                // have it set to GONE, which also removes its space.
                if(deviceData.device.isBatteryPowered()) {
                    val bv = s.findViewById<ImageButton>(R.id.device_group_row_battery_status_img)
                    bv.setImageResource(deviceData.getBatteryStatusImgResource())
                    bv.setColorFilter(deviceData.batteryColor(context))
                } else {
                    s.findViewById<ImageButton>(R.id.device_group_row_battery_status_img).visibility =  View.GONE
                }

                val deviceTypeIconImageView = s.findViewById<ImageView>(R.id.device_group_state_icon)
                // Sensors show no state icon. Every other type gets the icon and tooltip set up
                // from its telemetry.
                when(deviceData.device.type.isSensor()) {
                    true -> {
                        deviceTypeIconImageView.visibility = View.GONE
                    }
                    false -> {
                        val iconWrapper = s.findViewById<View>(R.id.device_group_state_icon_wrapper)
                        TooltipHelper().setupTooltipIconForDeviceState(deviceData.telemetry, context, deviceTypeIconImageView, iconWrapper)
                    }
                }
                // The fragment's item click listener reads this tag to find the tapped device.
                s.tag = deviceData.device.deviceIdentifier
                // is not landscape
                if(!context.isLandscapeMode) {
                    // The divider is hidden in portrait. The safe call allows for a layout that
                    // lacks the view.
                    s.findViewById<View>(R.id.device_row_underscore)?.visibility = View.GONE
                }
                s
            }
        }

        return view
    }

    override fun getItemId(i: Int): Long {
        // Every item reports the same id, 0.
        return 0
    }
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
