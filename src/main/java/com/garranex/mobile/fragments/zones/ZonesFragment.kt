/*
 * Shows the zones screen for the current house, switching a nested navigation host between a tiles
 * view and a list view based on a stored grid preference, and offering an add-zone button only to
 * master users. On becoming visible it restores the saved tab, wires the tab buttons to save the
 * choice and navigate, and refreshes zone telemetry whenever the current house changes.
 * handleVisibilityChange and setTabs use view!!, so they need the fragment's view to exist.
 */
package com.garranex.mobile.fragments.zones

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.lifecycle.Observer
import androidx.navigation.Navigation
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.garranex.mobile.CreateZoneActivity
import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.storage.IStorageProvider
import com.garranex.mobile.view.components.TermaActivity
import com.garranex.mobile.view.components.TermaFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.kodein.di.Instance
import org.kodein.di.TT
import org.kodein.di.TypeReference

class ZonesFragment: TermaFragment<ZonesFragment>() {

    override val viewIdentifier: Int = R.layout.fragment_zones

    override val className = ZonesFragment::class

    override val navigationId: Int? = R.id.zonesFragment

    private val store: IStorageProvider by ServiceProvider.fetch.Instance(TT(object : TypeReference<IStorageProvider>() {}), null)

    /**
     * Null houses are ignored; runBlocking runs on the delivering thread, which for LiveData is
     * the main thread.
     */
    private var observer: Observer<HouseModel> = Observer {
        if (it != null) {
            runBlocking {
                logger.debug("Refreshing visibility...")
                handleVisibilityChange()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        stateViewModel.currentHouse.observe(this, observer)
    }

    override fun onVisibleToUser() {
        stateViewModel.currentHouse.observe(this, Observer {
            uiScope.launch {
                // The telemetry refresh runs on Dispatchers.IO inside uiScope, keeping the call
                // off the main thread.
                withContext(Dispatchers.IO) {
                    if(it != null)
                        GarraNexClient.zonesService.refreshTelemetries(it)
                }
            }
        })

        setTabsSettings()

        view!!.findViewById<ImageButton>(R.id.zones_icon_tiles).setOnClickListener {
            uiScope.launch {
                // gridOption 0 means tiles and 1 means list, the same mapping setTabsSettings
                // reads back.
                withContext(Dispatchers.IO) { store.updateUserPreferences { it.gridOption = 0 } }
                setTabs(ZoneListTabs.Tiles)
            }
        }
        view!!.findViewById<ImageButton>(R.id.zones_icon_list).setOnClickListener {
            uiScope.launch {
                withContext(Dispatchers.IO) { store.updateUserPreferences { it.gridOption = 1 } }
                setTabs(ZoneListTabs.List)
            }
        }

        // The click handler is attached only for master users, while handleVisibilityChange
        // separately hides the button for everyone else.
        if (stateViewModel.isCurrentUserMaster()) {
            view!!.findViewById<FloatingActionButton>(R.id.zone_add_new_fab)
                .setOnClickListener {
                    val termaActivity = activity as TermaActivity<*>
                    // value!! assumes a house is loaded when the button is tapped.
                    val extras = mapOf("HOUSE_ID_EXTRAS" to stateViewModel.currentHouse.value!!.identifier)
                    val intent = Intent(termaActivity, CreateZoneActivity::class.java)
                    for ((key, value) in extras) {
                        intent.putExtra(key, value)
                    }
                    termaActivity.startActivity(intent)
                }
        }

        handleVisibilityChange()
    }

    internal fun handleVisibilityChange() {
        view!!.findViewById<FloatingActionButton>(R.id.zone_add_new_fab).visibility =
                if (stateViewModel.isCurrentUserMaster()) View.VISIBLE else View.GONE
    }

    private fun setTabsSettings() {
        logger.debug("reloadViewSettings...")
        runBlocking {
            // The caller blocks until the IO read returns, and any value other than 0 or 1 leaves
            // the tabs unchanged.
            val option = withContext(Dispatchers.IO) { store.userPreferences().gridOption }
            logger.debug("reloadViewSettings - option: $option...")
            if (option == 0) setTabs(ZoneListTabs.Tiles)
            if (option == 1)  setTabs(ZoneListTabs.List)
        }
    }

    internal fun setTabs(activeTab: ZoneListTabs) {
        val tiles = view!!.findViewById<ImageButton>(R.id.zones_icon_tiles)
        // Exactly one button ends up selected; for List, zones_icon_list is selected and tiles is
        // cleared.
        view!!.findViewById<ImageButton>(R.id.zones_icon_list).isSelected = activeTab == ZoneListTabs.List
        tiles.isSelected = activeTab == ZoneListTabs.Tiles

        val activityId = if(activeTab == ZoneListTabs.List) R.id.zonesListFragment else R.id.zonesTilesFragment
        // This navigates the nested zones_nav_host_fragment host, not the activity's main graph.
        Navigation.findNavController(activity!!, R.id.zones_nav_host_fragment).navigate(activityId)
    }
}
