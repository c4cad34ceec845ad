package com.garranex.mobile.fragments.zones.tiles

import android.view.View
import androidx.core.view.children
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.house.extensions.sortZoneByName
import com.garranex.mobile.core.utils.dpToPx
import com.garranex.mobile.fragments.zones.ZoneModel
import com.garranex.mobile.fragments.zones.ZonesViewModel
import com.garranex.mobile.view.components.TermaFragment

import kotlinx.android.synthetic.main.fragment_zones_tiles.*

import kotlin.reflect.KClass

class ZonesTilesFragment : TermaFragment<ZonesTilesFragment>() {

    override val viewIdentifier: Int
        get() = R.layout.fragment_zones_tiles

    override val className: KClass<ZonesTilesFragment>
        get() = ZonesTilesFragment::class

    override val navigationId: Int?
        get() = R.id.zonesFragment

    private val blurPagesAlpha = 0.56f

    /**
     * Scoped to the activity, so this fragment shares the zone data held for that activity.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(ZonesViewModel::class.java)
    }

    override fun onVisibleToUser() {
        // Sorted by name so the page order does not depend on the order the zones arrive in.
        val zones = viewModel.zones.value.sortZoneByName()

        val adapter = ZoneTilesAdapter(zones, this.childFragmentManager)

        zone_tiles_pager.adapter = adapter
        zone_tiles_pager.pageMargin = 15.dpToPx()

        // Sets on viewPager changed handler to blur neighbouring pages
        val onPageChangeListener = getOnPageChangeListener()

        zone_tiles_pager.addOnPageChangeListener(onPageChangeListener)
        // Apply alpha for the initially selected page
        zone_tiles_pager.post {
            // Posted so it runs after the pager has laid out its pages. Before that, childCount
            // can be 0, and onPageSelected would return without setting any alpha.
            onPageChangeListener.onPageSelected(zone_tiles_pager.currentItem)
        }

        zone_tiles_pager_indicator.setupWithViewPager(zone_tiles_pager)

        // Registered each time the fragment becomes visible and removed in onPause, so only one
        // registration is active at a time.
        viewModel.zones.observe(this, observer)
    }

    override fun onPause() {
        super.onPause()

        viewModel.zones.removeObserver(observer)
    }

    /**
     * Updates only the adapter already set in onVisibleToUser. The list is re-sorted to match that
     * initial order.
     */
    private var observer = Observer<List<ZoneModel>> {
        val adapter = zone_tiles_pager.adapter

        if (adapter != null) {
            (adapter as ZoneTilesAdapter).setZones(it.sortZoneByName())
        }
    }

    /*
    * Gets page change handler that dims the pages next to the selected one
    * */
    private fun getOnPageChangeListener(): ViewPager.OnPageChangeListener {
        return object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // Do nothing
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Do nothing
            }

            override fun onPageSelected(position: Int) {
                // Posted so a page the pager has just added is laid out before its position is read.
                // Positions with no attached page are skipped.
                zone_tiles_pager.post {
                    // The selected page is fully opaque. Its direct neighbours are set to 0.56.
                    pageAt(position)?.alpha = 1.0f

                    // Blur right page
                    pageAt(position + 1)?.alpha = blurPagesAlpha

                    // Blur left page
                    pageAt(position - 1)?.alpha = blurPagesAlpha
                }
            }
        }
    }

    /**
     * Returns the attached page laid out at the given adapter position, or null if none is.
     */
    private fun pageAt(position: Int): View? {
        val pageWidth = zone_tiles_pager.width - zone_tiles_pager.paddingLeft -
                zone_tiles_pager.paddingRight + zone_tiles_pager.pageMargin
        if (pageWidth <= 0) {
            return null
        }
        return zone_tiles_pager.children.firstOrNull {
            Math.round((it.left - zone_tiles_pager.paddingLeft).toFloat() / pageWidth) == position
        }
    }
}
