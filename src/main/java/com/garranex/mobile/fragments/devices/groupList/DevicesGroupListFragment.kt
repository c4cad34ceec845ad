/*
 * Lists the devices from the activity-scoped DevicesViewModel, grouped by zone. It observes them
 * while the fragment is visible and stops in onPause. Each update rebuilds the whole adapter:
 * zones are sorted by locale-aware collation of their lower-cased names, and each zone header is
 * followed by its devices sorted by name. Tapping a device row stores that device as the view
 * model's currentDevice and navigates to the details screen.
 */
package com.garranex.mobile.fragments.devices.groupList

import android.widget.ListView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.house.extensions.sortDeviceDataByName
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.services.IUserService
import com.garranex.mobile.fragments.devices.DeviceData
import com.garranex.mobile.fragments.devices.DevicesViewModel
import com.garranex.mobile.view.components.TermaFragment
import com.garranex.mobile.getMainNavController

import java.text.Collator

import org.kodein.di.generic.instance

class DevicesGroupListFragment: TermaFragment<DevicesGroupListFragment>() {

    override val viewIdentifier: Int = R.layout.fragment_devices_group_list
    override val className = DevicesGroupListFragment::class
    override val navigationId = R.id.devicesFragment
    /**
     * Scoping to the activity shares the view model with the activity's other fragments. Being
     * lazy, requireActivity is only called once the fragment is attached.
     */
    private val devicesViewModel by lazy { ViewModelProviders.of(requireActivity())[DevicesViewModel::class.java] }
    /**
     * Keeping one observer instance lets onPause remove exactly the one added here.
     */
    private val observer = Observer<List<DeviceData>> {
        initView(it)
    }

    override fun onVisibleToUser() {
        // LiveData also delivers its current value once this owner is active, so the list fills
        // without waiting for a change.
        devicesViewModel.devices.observe(this, observer)
    }

    override fun onPause() {
        super.onPause()
        devicesViewModel.devices.removeObserver(observer)
    }

    private fun initView(devices: List<DeviceData>) {
        val userService: IUserService by ServiceProvider.fetch.instance()
        val locale = userService.locale
        val items = arrayListOf<DeviceGroupsListItem>()
        // Zone names are lower-cased before collation, so "attic" sorts before "Bedroom"
        // regardless of case.
        val groups = devices.groupBy { it.zone.name }
            .toSortedMap(Comparator { s, t1 ->  Collator.getInstance(locale).compare(s.toLowerCase(), t1.toLowerCase())})

        groups.forEach { group ->
            items.add(DeviceGroupHeader(group.key))
            items.addAll(group.value.sortDeviceDataByName())
        }

        // With no devices the list loses its adapter (which can't hold zero rows), so no removed
        // device stays on it; the listener is left as it is.
        if(items.any()) {
            view!!.findViewById<ListView>(R.id.devices_group_list_view).adapter = DevicesGroupListAdapter(requireActivity(), items)
            view!!.findViewById<ListView>(R.id.devices_group_list_view).setOnItemClickListener { _, view, _, _ ->
                view.isSelected = true
                // The tag holds the device identifier that the adapter set on the row.
                val deviceIdentifier = view.tag.toString()
                // The device is looked up in the latest list rather than in the list that built
                // the adapter.
                val currentDevice = devicesViewModel.devices.value!!.first { it->it.device.deviceIdentifier==deviceIdentifier }
                devicesViewModel.currentDevice = currentDevice

                activity!!.getMainNavController().navigate(R.id.deviceDetailsFragment)
            }
        } else {
            view!!.findViewById<ListView>(R.id.devices_group_list_view).adapter = null
        }
    }
}
