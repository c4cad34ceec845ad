// stand-in for the kotlin-android-extensions synthetic accessors of layout fragment_zones_tiles
package kotlinx.android.synthetic.main.fragment_zones_tiles

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.garranex.mobile.R
import com.google.android.material.tabs.TabLayout

/**
 * Throws when there is no view; the plugin gives null.
 */
val Fragment.zone_tiles_pager: ViewPager get() = requireView().findViewById(R.id.zone_tiles_pager)!!

val Fragment.zone_tiles_pager_indicator: TabLayout get() = requireView().findViewById(R.id.zone_tiles_pager_indicator)!!
