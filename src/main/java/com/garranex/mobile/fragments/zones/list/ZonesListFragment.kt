/*
 * Shows the zones from a shared view model as a name-sorted list and opens the details screen on
 * tap. When the fragment becomes visible, it builds a fresh adapter from the current zones and
 * house, sets the click handler and starts observing zones. Later updates go through the observer
 * into setZones, so the adapter must be set before observing begins. onPause stops the observing,
 * and the next visibility builds a new adapter and subscribes again.
 */
package com.garranex.mobile.fragments.zones.list

import android.widget.ListView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.garranex.mobile.R
import com.garranex.mobile.getMainNavController
import com.garranex.mobile.core.api.models.house.extensions.sortZoneByName
import com.garranex.mobile.fragments.zones.ZoneModel
import com.garranex.mobile.fragments.zones.ZonesViewModel
import com.garranex.mobile.view.components.TermaFragment

class ZonesListFragment : TermaFragment<ZonesListFragment>() {
    override val viewIdentifier: Int = R.layout.fragment_zones_list
    override val className = ZonesListFragment::class
    override val navigationId: Int? = R.id.zonesFragment

    /**
     * Scoped to the activity, so every fragment of that activity gets the same instance and the
     * same selectedZone.
     */
    private val viewModel: ZonesViewModel by lazy {
        ViewModelProviders.of(requireActivity())
            .get(ZonesViewModel::class.java)
    }

    /**
     * Casts the list's adapter, relying on onVisibleToUser having installed a ZonesListAdapter
     * first.
     */
    private var observer: Observer<List<ZoneModel>> = Observer {
        this.requireView().findViewById<ListView>(R.id.zones_list_view).apply {
            (this.adapter as ZonesListAdapter).setZones(it.sortZoneByName())
        }
    }

    override fun onVisibleToUser() {
        logger.debug("Zones list fragment starting.")
        this.requireView().findViewById<ListView>(R.id.zones_list_view).apply {
            this.adapter = ZonesListAdapter(
                this@ZonesListFragment.requireActivity(),
                    viewModel.zones.value.sortZoneByName(),
                stateViewModel.currentHouse.value
            )
        }

        // postValue hands the value to the main thread later, so it may be set after navigate has
        // already returned.
        this@ZonesListFragment.requireView().findViewById<ListView>(R.id.zones_list_view)
            .setOnItemClickListener { _, _, i, _ ->
                viewModel.selectedZone.postValue(
                    this@ZonesListFragment.requireView().findViewById<ListView>(
                        R.id.zones_list_view
                    ).adapter.let { (it as ZonesListAdapter).getItem(i) }
                )
                this@ZonesListFragment.activity!!.getMainNavController().navigate(R.id.zoneDetailsFragment)
            }

        // Uses this fragment as lifecycle owner, and onPause removes the observer again.
        viewModel.zones.observe(this, observer)

        logger.debug("Zones list fragment ready.")
    }

    override fun onPause() {
        super.onPause()
        viewModel.zones.removeObserver(observer)
    }
}
