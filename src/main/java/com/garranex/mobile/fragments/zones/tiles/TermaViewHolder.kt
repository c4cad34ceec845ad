/*
 * Looks up the child views of one zone tile once. ZoneTilesGridAdapter keeps the holder in the row
 * view's tag, so it can refill a reused view without searching the view tree again.
 */
package com.garranex.mobile.fragments.zones.tiles

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garranex.mobile.R

class TermaViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Each lookup is forced non-null, so a layout missing any of these IDs throws when the holder
     * is built.
     */
    val zoneName = view.findViewById<TextView>(R.id.zone_tile_name)!!
    val zoneTemp = view.findViewById<TextView>(R.id.zone_tile_temp)!!
    val zoneDegrees = view.findViewById<TextView>(R.id.zones_zone_degrees)!!
    val zoneHumidity = view.findViewById<TextView>(R.id.zone_tile_hum)!!
    val zoneHumidityPercent = view.findViewById<TextView>(R.id.zone_tile_hum_percent)!!
    val zoneHumidityIcon = view.findViewById<ImageView>(R.id.zone_tile_hum_icon)!!
    val zoneIcon = view.findViewById<ImageView>(R.id.zone_tile_icon)!!
    val zoneStateIcon = view.findViewById<ImageView>(R.id.zone_tile_state_icon)!!
    val zoneStateIconWrapper = view.findViewById<View>(R.id.zone_tile_state_icon_wrapper)!!
    val zoneEcoType = view.findViewById<ImageView>(R.id.zone_eco_type_icon)!!
}
