/*
 * Drives a four-entry side navigation bar for landscape layouts. init looks up each entry's
 * container, icon and label views from the activity and wires a click listener to each. It then
 * highlights the entry that matches the current destination. The items map is the shared state,
 * and init must run before anything else because every lookup unwraps it with !!. Highlighting
 * tints one entry with the primary color and resets the other three to the default cell foreground
 * color.
 */
package com.garranex.mobile

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garranex.mobile.core.utils.TermaColors

class LandscapeNavigationController(private val activity: MainActivity) {

    /**
     * Holds one entry per LandscapeMenuItem. Reading it before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var items: MutableMap<LandscapeMenuItem, NavItem>

    fun init(currentFragment: Int?) {
        items = mutableMapOf(
            LandscapeMenuItem.Zones to NavItem(
                activity.findViewById(R.id.zones_landscape_nav_item),
                activity.findViewById(R.id.zones_landscape_nav_icon),
                activity.findViewById(R.id.zones_landscape_nav_text)
            ),
            LandscapeMenuItem.Schedules to NavItem(
                activity.findViewById(R.id.schedules_landscape_nav_item),
                activity.findViewById(R.id.schedules_landscape_nav_icon),
                activity.findViewById(R.id.schedules_landscape_nav_text)
            ),
            LandscapeMenuItem.Devices to NavItem(
                activity.findViewById(R.id.devices_landscape_nav_item),
                activity.findViewById(R.id.devices_landscape_nav_icon),
                activity.findViewById(R.id.devices_landscape_nav_text)
            ),
            LandscapeMenuItem.Settings to NavItem(
                activity.findViewById(R.id.settings_landscape_nav_item),
                activity.findViewById(R.id.settings_landscape_nav_icon),
                activity.findViewById(R.id.settings_landscape_nav_text)
            )
        )
        // Listeners are bound only after the map is filled, because bindNavigationBehaviour reads
        // every entry from it.
        bindNavigationBehaviour()

        // A null or unmatched destination id falls through to Zones. For example, init(null)
        // highlights Zones.
        when (currentFragment) {
            R.id.zonesFragment -> setZonesIconActive(activity)
            R.id.scheduleFragment -> setSchedulesIconActive(activity)
            R.id.devicesFragment -> setDevicesIconActive(activity)
            R.id.settingsFragment -> setSettingsIconActive(activity)
            else -> setZonesIconActive(activity)
        }
    }

    private fun bindNavigationBehaviour() {
        // Each listener sets the highlight first and then navigates. The highlight is kept here,
        // not derived from the nav controller's destination.
        items[LandscapeMenuItem.Zones]!!.item.setOnClickListener {
            setZonesIconActive(activity)
            activity.navController.navigate(R.id.mainStartFragment)
        }
        items[LandscapeMenuItem.Schedules]!!.item.setOnClickListener {
            setSchedulesIconActive(activity)
            activity.navController.navigate(R.id.scheduleFragment)
        }
        items[LandscapeMenuItem.Devices]!!.item.setOnClickListener {
            setDevicesIconActive(activity)
            activity.navController.navigate(R.id.devicesFragment)
        }
        items[LandscapeMenuItem.Settings]!!.item.setOnClickListener {
            setSettingsIconActive(activity)
            activity.navController.navigate(R.id.settingsFragment)
        }
    }

    /**
     * Each set...IconActive method marks one entry active and the other three inactive, so exactly
     * one entry is highlighted after any call.
     */
    private fun setZonesIconActive(context: Context) {
        setAsActive(LandscapeMenuItem.Zones)

        setAsNotActive(context, LandscapeMenuItem.Schedules)
        setAsNotActive(context, LandscapeMenuItem.Devices)
        setAsNotActive(context, LandscapeMenuItem.Settings)
    }

    private fun setSchedulesIconActive(context: Context) {
        setAsNotActive(context, LandscapeMenuItem.Zones)

        setAsActive(LandscapeMenuItem.Schedules)

        setAsNotActive(context, LandscapeMenuItem.Devices)
        setAsNotActive(context, LandscapeMenuItem.Settings)
    }

    private fun setDevicesIconActive(context: Context) {
        setAsNotActive(context, LandscapeMenuItem.Zones)
        setAsNotActive(context, LandscapeMenuItem.Schedules)

        setAsActive(LandscapeMenuItem.Devices)

        setAsNotActive(context, LandscapeMenuItem.Settings)
    }

    private fun setSettingsIconActive(context: Context) {
        setAsNotActive(context, LandscapeMenuItem.Zones)
        setAsNotActive(context, LandscapeMenuItem.Schedules)
        setAsNotActive(context, LandscapeMenuItem.Devices)

        setAsActive(LandscapeMenuItem.Settings)
    }

    /**
     * Tints both the label text and the icon (through a color filter) with TermaColors.primary.
     */
    private fun setAsActive(menuItemType: LandscapeMenuItem) {
        items[menuItemType]!!.text.setTextColor(TermaColors.primary)
        items[menuItemType]!!.icon.setColorFilter(TermaColors.primary)
    }

    /**
     * The context is needed only to resolve the color resource used for inactive entries.
     */
    private fun setAsNotActive(context: Context, menuItemType: LandscapeMenuItem) {
        items[menuItemType]!!.text.setTextColor(TermaColors.getColor(context, R.color.terma_default_cell_foreground_color))
        items[menuItemType]!!.icon.setColorFilter(TermaColors.getColor(context, R.color.terma_default_cell_foreground_color))
    }

    enum class LandscapeMenuItem { Zones, Schedules, Devices, Settings }

    /**
     * Groups the clickable container with the icon and label views that get recolored.
     */
    data class NavItem(var item: LinearLayout, var icon: ImageView, var text: TextView)
}
