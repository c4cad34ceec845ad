/*
 * Builds the tile view for each zone in a grid, showing its name, its temperature with the
 * provider's unit name, its humidity, an eco icon from the zone's set temperature, a state icon
 * set up by TooltipHelper and the zone icon. Each position is bound once, and later calls for that
 * position return the stored view as it is. Icon drawables are shared through a cache keyed by
 * icon name and sized to the starting zone count.
 */
package com.garranex.mobile.fragments.zones.tiles

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.collection.LruCache
import androidx.core.content.ContextCompat

import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.models.EcoType
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.ITemperatureProvider
import com.garranex.mobile.core.utils.IconResolver
import com.garranex.mobile.core.utils.ZoneHelper
import com.garranex.mobile.core.utils.toTemperatureString
import com.garranex.mobile.fragments.zones.ZoneModel
import com.garranex.mobile.view.components.TermaBaseAdapter
import com.garranex.mobile.view.components.TooltipHelper

import org.kodein.di.generic.instance

class ZoneTilesGridAdapter(context: Context, data: MutableList<ZoneModel>, private val houseModel: HouseModel?) :
    TermaBaseAdapter<ZoneModel>(context, data) {

    /**
     * Keyed by adapter position; a stored view is returned without rebinding.
     */
    private val cachedViews = mutableMapOf<Int, View>()
    /**
     * LruCache rejects a maximum size of zero, so an empty list gets no cache and icons are
     * resolved on every call.
     */
    private var cachedIcons = if (data.isNotEmpty()) LruCache<String, Drawable>(data.size) else null
    private val temperatureProvider: ITemperatureProvider by ServiceProvider.fetch.instance()

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        if (cachedViews.containsKey(position)) {
            return cachedViews[position]!!
        }

        val rowView: View
        val holder: TermaViewHolder

        // A recycled view that already belongs to another cached position is not rebound, since
        // that would change the stored tile; a new one is inflated instead.
        if (convertView == null || cachedViews.containsValue(convertView)) {
            rowView = LayoutInflater.from(parent?.context)
                .inflate(R.layout.zone_tile, parent, false)
            holder = TermaViewHolder(rowView)
            rowView.tag = holder
        } else {
            rowView = convertView
            holder = rowView.tag as TermaViewHolder
        }

        val zone = getItem(position)
        holder.zoneName.text = zone.name

        // A missing telemetry or temperature value shows a single space, and the next lines draw
        // the value and its unit at half opacity.
        holder.zoneTemp.text = zone.telemetry?.temperature?.toTemperatureString() ?: " "
        holder.zoneDegrees.text = temperatureProvider.unitName
        holder.zoneTemp.alpha = if (zone.telemetry?.temperature == null) 0.5f else 1.0f
        holder.zoneDegrees.alpha = if (zone.telemetry?.temperature == null) 0.5f else 1.0f
        holder.zoneHumidity.text = zone.telemetry?.humidity?.toString() ?: " "
        // Humidity is dimmed only when telemetry reports no temperature sensor
        holder.zoneHumidity.alpha = if (zone.telemetry != null && !zone.telemetry!!.hasTemperatureSensor) 0.5f else 1.0f
        holder.zoneHumidityPercent.alpha = if (zone.telemetry != null && !zone.telemetry!!.hasTemperatureSensor) 0.5f else 1.0f
        holder.zoneHumidityIcon.alpha = if (zone.telemetry != null && !zone.telemetry!!.hasTemperatureSensor) 0.5f else 1.0f

        // The eco icon follows the set temperature that ZoneHelper works out from the house and
        // zone; houseModel must be non-null by the time any tile is bound.
        val ecoType = EcoType.fromTemperature(ZoneHelper.getSetTemperature(houseModel!!, zone))

        holder.zoneEcoType.setImageResource(ecoType.icon())

        TooltipHelper()
            .setupTooltipIconForZoneState(
                zone.standBy,
                zone.isAnyDeviceAttached,
                zone.telemetry,
                context,
                holder.zoneStateIcon,
                holder.zoneStateIconWrapper
            )

        holder.zoneIcon.setImageDrawable(getIconDrawable(position))
        // Stored only after binding is complete, so the next call for this position returns at the
        // top of the method.
        cachedViews[position] = rowView

        return rowView
    }

    private fun getIconDrawable(position: Int): Drawable? {
        // The icon name is the cache key, so zones with the same icon get the same Drawable
        // object.
        var drawable = cachedIcons?.get(data[position].icon)

        if (drawable == null) {
            val iconId = IconResolver.getZoneIcon(data[position].icon)
            drawable = ContextCompat.getDrawable(context, iconId)
            // When there is no cache, this call is skipped entirely and the next request resolves
            // the icon again.
            cachedIcons?.put(data[position].icon, drawable!!)
        }

        return drawable
    }
}
