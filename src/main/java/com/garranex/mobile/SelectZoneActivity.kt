/*
 * Lets the user pick one zone of the current house from a grid and hands its name back to the
 * calling screen as the activity result. On setup it reads the incoming extras, then loads the
 * house's zones in a coroutine behind the progress overlay, sorts them by name, builds the adapter
 * with the preselected name and binds it to the grid on the main thread. Tapping a tile restyles
 * the tiles and records the chosen zone, and the Select button either returns that zone's name or
 * shows a toast when nothing is chosen.
 */
package com.garranex.mobile

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.models.house.HouseZoneModel
import com.garranex.mobile.core.api.models.house.extensions.sortZoneModelByName
import com.garranex.mobile.core.utils.TermaColors
import com.garranex.mobile.view.components.TermaActivity
import com.garranex.mobile.view.components.ZoneIconWithNameAdapter
import com.garranex.mobile.view.components.common.onCallback
import com.garranex.mobile.view.components.common.services.ToastService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelectZoneActivity : TermaActivity<SelectZoneActivity>() {

    override val viewIdentifier = R.layout.activity_select_zone
    override val className = SelectZoneActivity::class

    private var houseId: String = ""
    private lateinit var zones: List<HouseZoneModel>
    /**
     * Holds the chosen zone, set either by matching the preselected name or by a tap; while it is
     * null the Select button refuses to finish.
     */
    private var selectedZone: HouseZoneModel? = null
    private lateinit var adapter: ZoneIconWithNameAdapter
    private var zoneName : String? = null

    public override fun initializeUiComponents() {
        super.initializeUiComponents()

        houseId = intent.getStringExtra("HOUSE_ID_EXTRAS").orEmpty()
        zoneName = intent.getStringExtra("ZONE_NAME_EXTRAS").orEmpty()

        // Loads the current house's zones behind the progress overlay, then binds them to the grid
        this@SelectZoneActivity.launch {
            findViewById<FrameLayout>(R.id.progress_overlay).onCallback {
                val currentHouse = GarraNexClient.houseService.getCurrentHouse()
                val houseZones = currentHouse?.zones.orEmpty()
                // The sorted list is kept because the grid's click positions index straight into
                // it, so adapter order and this list must match.
                zones = houseZones.sortZoneModelByName()

                if (zoneName != null) {
                    // The match ignores case, and firstOrNull leaves selectedZone null when no
                    // zone has that name, so the user must then tap a tile.
                    selectedZone = zones.firstOrNull { zone -> zone.name.equals(zoneName, true)}
                    adapter = ZoneIconWithNameAdapter(this@SelectZoneActivity, zones, zoneName)
                } else {
                    adapter = ZoneIconWithNameAdapter(this@SelectZoneActivity, zones, null)
                }

                // Setting the grid's adapter touches views, so it is switched onto the main
                // dispatcher.
                withContext(Dispatchers.Main) {
                    findViewById<GridView>(R.id.select_zone_gridview).adapter = adapter
                }
            }
        }

        findViewById<GridView>(R.id.select_zone_gridview).setOnItemClickListener { _, view, position, _ ->
            viewSelected(view)
            // The position is an index into the same sorted zones list that was given to the
            // adapter.
            selectedZone = zones[position]
        }

        findViewById<Button>(R.id.select_zone_select_button).setOnClickListener {
            if (selectedZone == null) {
                ToastService.toast(this, getString(R.string.select_zone_toast))
            } else {
                val returnIntent = Intent()
                // The !! holds because the null case was handled above; the caller reads the name
                // under this extra key.
                returnIntent.putExtra("SELECTED_ZONE_NAME_EXTRAS", selectedZone!!.name)
                setResult(RESULT_OK, returnIntent)
                finish()
            }
        }
    }

    /**
     * Resets every tile the adapter holds to the default ripple and foreground colour, then gives
     * the tapped tile the primary rounded shape with a white icon and name, so only one tile looks
     * selected at a time.
     */
    private fun viewSelected(selectedTile: View) {
        for (tile in adapter.tiles) {
            tile.value.background =
                ContextCompat.getDrawable(this, R.drawable.default_cell_ripple)
            tile.value.findViewById<ImageView>(R.id.icon_tile_image)
                .setColorFilter(TermaColors.getColor(this, R.color.terma_default_cell_foreground_color))
            tile.value.findViewById<TextView>(R.id.icon_tile_name)
                .setTextColor(TermaColors.getColor(this, R.color.terma_default_cell_foreground_color))
        }
        selectedTile.background =
            ContextCompat.getDrawable(this, R.drawable.primary_color_rounded_shape_ripple)
        val image: ImageView = selectedTile.findViewById(R.id.icon_tile_image)
        image.setColorFilter(Color.WHITE)
        val name: TextView = selectedTile.findViewById(R.id.icon_tile_name)
        name.setTextColor(Color.WHITE)
    }
}
