/*
 * Binds each zone model to a zone_row view, filling in its name, temperature with unit, humidity,
 * eco icon and a state tooltip icon. The adapter keeps its own zones list, which setZones swaps
 * before requesting a redraw. getCount, getItem and getItemView all read that list. Missing
 * readings dim the related views to half opacity, and the eco icon needs the house model given at
 * construction.
 */
package com.garranex.mobile.fragments.zones.list

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.models.EcoType
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.ITemperatureProvider
import com.garranex.mobile.core.utils.ZoneHelper
import com.garranex.mobile.core.utils.toTemperatureString
import com.garranex.mobile.fragments.zones.ZoneModel
import com.garranex.mobile.view.components.TermaListAdapter
import com.garranex.mobile.view.components.TooltipHelper
import org.kodein.di.generic.instance

class ZonesListAdapter(
        context: Context,
        objects: List<ZoneModel>,
        private val houseModel: HouseModel?)
    : TermaListAdapter<ZoneModel>(context, R.layout.zone_row, objects) {

    private val temperatureProvider: ITemperatureProvider by ServiceProvider.fetch.instance()

    /**
     * Starts as the constructor list; later lists arrive only through setZones.
     */
    private var zones = objects
    fun setZones(zones: List<ZoneModel>) {
        this.zones = zones
        notifyDataSetChanged()
    }

    /**
     * Returns null at or past the end, e.g. position 3 with 3 zones; negative positions are not
     * checked.
     */
    override fun getItem(position: Int): ZoneModel? {
        return if (zones.size > position) {
            zones[position]
        } else {
            null
        }
    }

    override fun getCount(): Int {
        return zones.size
    }

    override fun getItemView(position: Int, convertView: View, parent: ViewGroup): View {
        // Indexes the list directly, so the position must be below getCount.
        val model = this.zones[position]
        val name = convertView.findViewById<TextView>(R.id.zones_zone_name)
        name.text = model.name

        val temp = convertView.findViewById<TextView>(R.id.zones_zone_temp)

        // Shows a single space when the telemetry or its temperature is null.
        temp.text = model.telemetry?.temperature?.toTemperatureString() ?: " "
        convertView.findViewById<TextView>(R.id.zones_zone_degrees).text = temperatureProvider.unitName

        //Dim the temperature when no reading is available
        convertView.findViewById<TextView>(R.id.zones_zone_temp).alpha =
            if (model.telemetry?.temperature == null) 0.5f else 1f
        convertView.findViewById<TextView>(R.id.zones_zone_degrees).alpha =
            if (model.telemetry?.temperature == null) 0.5f else 1f

        convertView.findViewById<TextView>(R.id.zones_zone_hum).text =
            model.telemetry?.humidity?.toString() ?: " "

        // Humidity dims only when hasTemperatureSensor is exactly false; with null telemetry the
        // comparison is not true, so these views stay fully opaque.
        convertView.findViewById<TextView>(R.id.zones_zone_hum).alpha =
            if (model.telemetry?.hasTemperatureSensor == false) 0.5f else 1f
        convertView.findViewById<TextView>(R.id.zones_zone_hum_percent).alpha =
            if (model.telemetry?.hasTemperatureSensor == false) 0.5f else 1f
        convertView.findViewById<ImageView>(R.id.zone_list_hum_icon).alpha =
            if (model.telemetry?.hasTemperatureSensor == false) 0.5f else 1f
        //eco type icon

        val ecoMode = EcoType.fromTemperature(
            ZoneHelper.getSetTemperature(
                houseModel!!,
                model
            )
        )
        // The eco type comes from the zone's set temperature, which ZoneHelper resolves against
        // the house model.
        convertView.findViewById<ImageView>(R.id.zone_eco_type_icon).setImageResource(ecoMode.icon())

        //Disconnect sign
        val stateIcon =
            convertView.findViewById<ImageView>(R.id.zone_list_state_icon)
        val stateIconWrapper =
            convertView.findViewById<View>(R.id.zone_list_state_icon_wrapper)
        // Standby, attached-device and telemetry state together decide how the helper sets up the
        // state icon and its wrapper.
        TooltipHelper().setupTooltipIconForZoneState(
            model.standBy,
            model.isAnyDeviceAttached,
            model.telemetry,
            context,
            stateIcon,
            stateIconWrapper
        )
        // Marks the row as a regular zone, as opposed to AddNewItem.
        convertView.tag = ListItemType.RegularItem
        return convertView
    }
}
