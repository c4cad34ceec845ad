/*
 * Pager adapter that shows one detail fragment per zone. Fragments are cached by zone name and
 * refreshed with the latest model instead of being recreated. setZones swaps in a new list and
 * notifies the pager so that it asks for its pages again.
 */
package com.garranex.mobile.fragments.zones.details

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.fragments.zones.ZoneModel

class ZoneDetailsAdapter(private var items: List<ZoneModel>,
                         fm: FragmentManager,
                         private val context: Context
) : FragmentStatePagerAdapter(fm) {

    fun setZones(zones: List<ZoneModel>) {
        logger.debug("Setting zones...")
        items = zones
        notifyDataSetChanged()
    }

    private val logger: ILogger = ServiceProvider.getLogger(ZoneDetailsAdapter::class)
    /**
     * Entries are never removed. Two zones with the same name share one fragment.
     */
    private val cache: MutableMap<String, ZoneDetailsItemFragment> = mutableMapOf()
    
    fun getZone(position: Int): ZoneModel {
        // Throws for a position outside the current list.
        return items[position]
    }

    override fun getCount(): Int {
        return items.count()
    }

    override fun getItem(position: Int): Fragment {
        val item = items[position]
        val key = item.name

        logger.debug("[$position]-[$key]-[$item]")
        // A fragment is created on first request. Later requests, for example after setZones,
        // refresh it with the new model.
        if (!cache.containsKey(key)) {
            cache[key] = ZoneDetailsItemFragment(item, context)
        } else {
            cache[key]!!.refresh(item)
        }
        return cache[key]!!
    }
}
