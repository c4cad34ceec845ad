/*
 * Shows a list of zones as tiles in a grid and opens the zone details screen when a tile is
 * tapped. The adapter is built only when the fragment becomes visible, and the tapped zone is
 * handed over through a view model shared across the activity.
 */
package com.garranex.mobile.fragments.zones.tiles

import android.widget.GridView
import androidx.lifecycle.ViewModelProviders
import com.garranex.mobile.R
import com.garranex.mobile.fragments.zones.ZoneModel
import com.garranex.mobile.fragments.zones.ZonesViewModel
import com.garranex.mobile.getMainNavController
import com.garranex.mobile.view.components.TermaFragment
import kotlin.reflect.KClass

class ZonesTilesGridFragment(private var items: List<ZoneModel>) :
    TermaFragment<ZonesTilesGridFragment>() {

    /**
     * Scoped to the activity, so every fragment of the same activity that asks for ZonesViewModel
     * gets this instance and its selectedZone.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(
            ZonesViewModel::class.java
        )
    }

    /**
     * No-argument constructor, used when the framework re-creates the fragment; such an instance
     * starts with no zones.
     */
    constructor() : this(emptyList())

    override val viewIdentifier: Int
        get() = R.layout.fragment_zones_tiles_grid

    override val className: KClass<ZonesTilesGridFragment>
        get() = ZonesTilesGridFragment::class

    override val navigationId: Int?
        get() = R.id.zonesFragment

    override fun onVisibleToUser() {
        // Gives the adapter its own mutable copy of the items, plus the current house, which is
        // null until one has been set.
        val adapter = ZoneTilesGridAdapter(activity!!, items.toMutableList(), stateViewModel.currentHouse.value)
        requireView().findViewById<GridView>(R.id.zones_tiles_grid).adapter = adapter
        requireView().findViewById<GridView>(R.id.zones_tiles_grid)
            .setOnItemClickListener { _, _, position, _ ->
                viewModel.selectedZone.postValue(adapter.getItem(position))
                // Because postValue delivers on a later main-thread pass, navigation can begin
                // before selectedZone holds the tapped zone.
                activity!!.getMainNavController()
                    .navigate(R.id.zoneDetailsFragment)
            }
    }
}
