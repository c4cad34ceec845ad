// stand-in for the kotlin-android-extensions synthetic accessors of layout schedule_range_edit_item
package kotlinx.android.synthetic.main.schedule_range_edit_item.view

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.garranex.mobile.R

/**
 * Every property here throws when the id is not in the view, unlike the plugin's View accessors,
 * which return null and fail only when the result is used.
 */
val View.schedule_range_edit_container_parent: ConstraintLayout get() = findViewById(R.id.schedule_range_edit_container_parent)!!

val View.begin_time_container: ConstraintLayout get() = findViewById(R.id.begin_time_container)!!

val View.text_begin_time: TextView get() = findViewById(R.id.text_begin_time)!!

val View.view_from_hour: TextView get() = findViewById(R.id.view_from_hour)!!

val View.view_from_minute: TextView get() = findViewById(R.id.view_from_minute)!!

val View.end_time_container: ConstraintLayout get() = findViewById(R.id.end_time_container)!!

val View.text_end_time: TextView get() = findViewById(R.id.text_end_time)!!

val View.view_to_hour: TextView get() = findViewById(R.id.view_to_hour)!!

val View.view_to_minute: TextView get() = findViewById(R.id.view_to_minute)!!

val View.schedule_entry_temperature_button: LinearLayout get() = findViewById(R.id.schedule_entry_temperature_button)!!

val View.schedule_entry_temperature_value: TextView get() = findViewById(R.id.schedule_entry_temperature_value)!!

val View.schedule_entry_temperature_unit: TextView get() = findViewById(R.id.schedule_entry_temperature_unit)!!

val View.save_button: Button get() = findViewById(R.id.save_button)!!

val View.cancel_button: Button get() = findViewById(R.id.cancel_button)!!
