// stand-in for the kotlin-android-extensions synthetic accessors of layout fragment_select_house_dialog
package kotlinx.android.synthetic.main.fragment_select_house_dialog.view

import android.view.View
import android.widget.Button
import android.widget.ListView
import com.garranex.mobile.R

/**
 * Throws on a missing view; the plugin returns null.
 */
val View.select_house_list: ListView get() = findViewById(R.id.select_house_list)!!

val View.house_add_new: Button get() = findViewById(R.id.house_add_new)!!

val View.house_list_cancel_button: Button get() = findViewById(R.id.house_list_cancel_button)!!

val View.house_list_set_button: Button get() = findViewById(R.id.house_list_set_button)!!
