// stand-in for the kotlin-android-extensions synthetic accessors of layout fragment_pair_devices
package kotlinx.android.synthetic.main.fragment_pair_devices

import android.widget.ListView
import androidx.fragment.app.Fragment
import com.garranex.mobile.R

/**
 * Throws without a view; the plugin gives null.
 */
val Fragment.pair_devices_list_view: ListView get() = requireView().findViewById(R.id.pair_devices_list_view)!!
