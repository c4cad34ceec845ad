/*
 * Splits the zone list into fixed-size pages and gives the pager one ZonesTilesGridFragment per
 * page; setZones swaps the list and makes the pager rebuild its pages.
 */
package com.garranex.mobile.fragments.zones.tiles

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.garranex.mobile.App
import com.garranex.mobile.fragments.zones.ZoneModel
import com.garranex.mobile.isLandscapeMode

import kotlin.math.ceil

class ZoneTilesAdapter(private var items: List<ZoneModel>, fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    /**
     * Four zones per page in portrait; in landscape up to 1000 zones share one page.
     */
    private val itemsPerPage: Short = if (App.context.isLandscapeMode ) 1000
                               else 4

    override fun getCount() = ceil(items.size.toDouble() / itemsPerPage).toInt()

    /**
     * POSITION_NONE makes the pager drop and recreate every page after notifyDataSetChanged.
     */
    override fun getItemPosition(`object`: Any) = POSITION_NONE

    override fun getItem(position: Int): Fragment {
        val start = position * itemsPerPage
        // The last page is cut at the list end: with 9 zones, page 2 starts at 8 and ends at 9.
        val end = if (start + itemsPerPage > items.size) items.size else start + itemsPerPage
        val zonesToShow = items.subList(start, end)
        return ZonesTilesGridFragment(zonesToShow)
    }

    fun setZones(zones: List<ZoneModel>) {
        items = zones
        notifyDataSetChanged()
    }
}
