// stand-in for the kotlin-android-extensions synthetic accessors of layout fragment_schedule_range_edit
package kotlinx.android.synthetic.main.fragment_schedule_range_edit.view

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.garranex.mobile.R
import com.google.android.material.tabs.TabLayout

/**
 * A missing view throws here, while the plugin's View accessor returns null.
 */
val View.schedule_range_edit_back_button: TextView get() = findViewById(R.id.schedule_range_edit_back_button)!!

val View.days_label: TextView get() = findViewById(R.id.days_label)!!

val View.schedule_range_edit_view_pager: ViewPager get() = findViewById(R.id.schedule_range_edit_view_pager)!!

val View.schedule_range_pager_indicator: TabLayout get() = findViewById(R.id.schedule_range_pager_indicator)!!

val View.add_new_range: Button get() = findViewById(R.id.add_new_range)!!

val View.remove_new_range: Button get() = findViewById(R.id.remove_new_range)!!
