/*
 * Shows the devices of the activity-scoped DevicesViewModel as a list sorted by name, and opens
 * the details screen when a row is tapped. The observer is registered in onVisibleToUser and
 * removed in onPause. Each emission builds a new DevicesListAdapter. A tap stores the tapped item
 * as currentDevice in the shared view model, and only then navigates, so the value is set before
 * the details screen starts.
 */
package com.garranex.mobile.fragments.devices.list

import android.widget.ListView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.garranex.mobile.R
import com.garranex.mobile.getMainNavController
import com.garranex.mobile.core.api.models.house.extensions.sortDeviceDataByName
import com.garranex.mobile.fragments.devices.DeviceData
import com.garranex.mobile.fragments.devices.DevicesViewModel
import com.garranex.mobile.view.components.TermaFragment
import kotlin.reflect.KClass

class DevicesListFragment : TermaFragment<DevicesListFragment>() {
    override val viewIdentifier: Int
        get() {
            return R.layout.fragment_devices_list
        }
    override val className: KClass<DevicesListFragment>
        get() {
            return DevicesListFragment::class
        }
    override val navigationId: Int?
        get() {
            return R.id.devicesFragment
        }

    /**
     * Scoped to the activity, so fragments of the same activity get the same instance and its
     * currentDevice.
     */
    private val devicesViewModel by lazy {
        ViewModelProviders.of(requireActivity())[DevicesViewModel::class.java]
    }

    /**
     * Each update replaces the list's adapter with a fresh one over the sorted list instead of
     * changing the old adapter.
     */
    private val observer: Observer<List<DeviceData>> = Observer { devices ->
        val list = devices.sortDeviceDataByName()
        requireView().findViewById<ListView>(R.id.devices_list_view).adapter = DevicesListAdapter(requireActivity(), list)
    }

    override fun onVisibleToUser() {
        devicesViewModel.devices.observe(this, observer)
        requireView().findViewById<ListView>(R.id.devices_list_view).setOnItemClickListener { _, itemView, position, _ ->
            itemView.isSelected = true
            val list = requireView().findViewById<ListView>(R.id.devices_list_view)
            // The cast relies on the observer having set a DevicesListAdapter on this list.
            val deviceAdapter = list.adapter as DevicesListAdapter
            devicesViewModel.currentDevice = deviceAdapter.getItem(position)
            activity!!.getMainNavController().navigate(R.id.deviceDetailsFragment)
        }
    }

    override fun onPause() {
        super.onPause()
        // Undoes the registration in onVisibleToUser, so updates no longer rebuild the adapter
        // while the fragment is paused.
        devicesViewModel.devices.removeObserver(observer)
    }
}
