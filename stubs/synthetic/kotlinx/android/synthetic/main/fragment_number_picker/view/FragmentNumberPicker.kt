// stand-in for the kotlin-android-extensions synthetic accessors of layout fragment_number_picker (view receivers)
package kotlinx.android.synthetic.main.fragment_number_picker.view

import android.view.View
import android.widget.Button
import android.widget.NumberPicker
import com.garranex.mobile.R

/**
 * Throws on a missing view; the plugin's accessor gives null.
 */
val View.terma_number_picker_internal: NumberPicker get() = findViewById(R.id.terma_number_picker_internal)!!
val View.terma_number_picker_internal_up: Button get() = findViewById(R.id.terma_number_picker_internal_up)!!
val View.terma_number_picker_internal_down: Button get() = findViewById(R.id.terma_number_picker_internal_down)!!
