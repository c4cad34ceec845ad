/*
 * Binds HouseZoneModel items to settings_my_house_zone_row views, each showing the zone icon and
 * name tinted with the default cell foreground colour, plus a formatted device count. Tapping a
 * row looks up the ZoneModel with the same name in ZonesViewModel and writes it to selectedZone.
 * It then uses the main navigation controller to open zone details. In landscape it first clicks
 * the zones menu item in the activity; in portrait it first navigates to the main start fragment.
 */
package com.garranex.mobile.fragments.settings

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.house.HouseZoneModel
import com.garranex.mobile.core.utils.IconResolver
import com.garranex.mobile.core.utils.TermaColors
import com.garranex.mobile.fragments.zones.ZoneModel
import com.garranex.mobile.fragments.zones.ZonesViewModel
import com.garranex.mobile.getMainNavController
import com.garranex.mobile.isLandscapeMode
import com.garranex.mobile.view.components.TermaListAdapter

/**
 * List adapter for house settings.
 *
 * @param activity Reference to application context.
 * @param zonesViewModel View model for zones.
 * @param zones Elements of list.
 * @constructor Create a new adapter.
 */
class MyHouseZonesListAdapter(private val activity: Activity, private val zonesViewModel: ZonesViewModel,
                              zones: List<HouseZoneModel>
) : TermaListAdapter<HouseZoneModel>(activity, R.layout.settings_my_house_zone_row, zones) {

    override fun getItemView(position: Int, convertView: View, parent: ViewGroup): View {
        // With no element at this position, the row is returned as it is and gets no new click
        // listener.
        val item = getItem(position) ?: return convertView

        convertView.findViewById<ImageView>(R.id.my_house_zone_icon).apply {
            setImageResource(IconResolver.getZoneIcon(item.icon))
            setColorFilter(TermaColors.getColor(this@MyHouseZonesListAdapter.context, R.color.terma_default_cell_foreground_color))
        }

        convertView.findViewById<TextView>(R.id.my_house_user_zone_text).apply {
            text = item.name
            setTextColor(TermaColors.getColor(this@MyHouseZonesListAdapter.context, R.color.terma_default_cell_foreground_color))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE)
        }

        convertView.findViewById<TextView>(R.id.my_house_user_zone_devices_count_text).apply {
            // The zone's device count fills the string's format argument; for example, a zone
            // whose devices list holds 3 entries is shown with 3.
            text = this@MyHouseZonesListAdapter.context.getString(R.string.my_house_zones_devices_count, item.devices.size)
        }

        // The listener is set on every bind and replaces the previous one, so a reused row always
        // acts on the item it currently shows.
        convertView.setOnClickListener {
            // Zones are matched by name and the first match wins. If the view model has no zone
            // list yet, or no name matches, the tap does nothing.
            val selectedZone = zonesViewModel.zones.value?.firstOrNull { it.name == item.name }

            if (selectedZone != null) {
                (zonesViewModel.selectedZone as MutableLiveData<ZoneModel>).value = selectedZone

                val navController = getMainNavController(activity)

                // Both branches prepare the navigation stack before zone details is pushed. The
                // landscape menu item is looked up with a nullable result, so if the activity has
                // no such view, nothing is clicked.
                if (activity.isLandscapeMode) {
                    val mainMenuItem = activity.findViewById<LinearLayout>(R.id.zones_landscape_nav_item)
                    mainMenuItem?.performClick()
                } else {
                    navController.navigate(R.id.mainStartFragment)
                }

                // Runs in both orientations, after the branch above has run.
                navController.navigate(R.id.zoneDetailsFragment)
            }
        }

        return convertView
    }

    companion object {
        private const val TEXT_SIZE = 12f
    }

}
