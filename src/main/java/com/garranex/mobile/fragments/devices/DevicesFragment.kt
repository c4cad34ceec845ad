/*
 * Shows the devices screen, which switches between a flat list and a grouped list, each shown in a
 * nested navigation host. The chosen tab is read from stored user preferences on creation, saved
 * again whenever a tab icon is tapped, and applied by navigating the nested controller each time
 * the fragment becomes visible. While visible, the fragment observes the current house from the
 * shared state view model. Each non-null house wires up the add-device button, shows that button
 * only to the master user, and sets up pull-to-refresh, which fetches new house telemetry off the
 * main thread.
 */
package com.garranex.mobile.fragments.devices

import android.content.Intent
import android.os.Bundle
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageButton
import androidx.lifecycle.Observer
import androidx.navigation.Navigation
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.garranex.mobile.R
import com.garranex.mobile.RegisterDeviceActivity
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.storage.IStorageProvider
import com.garranex.mobile.view.components.TermaFragment
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.kodein.di.generic.instance

class DevicesFragment : TermaFragment<DevicesFragment>() {

    override val viewIdentifier: Int
        get() = R.layout.fragment_devices

    override val className: KClass<DevicesFragment>
        get() = DevicesFragment::class

    override val navigationId: Int?
        get() = R.id.devicesFragment

    internal var currentTab: DevicesTabs = DevicesTabs.GroupList
    internal val store: IStorageProvider by ServiceProvider.fetch.instance<IStorageProvider>()

    /**
     * Kept as one instance so that onPause removes the same observer that onVisibleToUser
     * registered; removeObserver would not find a newly created lambda.
     */
    private val observer = Observer<HouseModel?> { t -> initView(t) }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The tab is stored as its enum name under the key "currentTab".
        outState.putString("currentTab", this.currentTab.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // runBlocking holds the main thread until the preference read on IO finishes, so
        // currentTab is settled before onVisibleToUser applies it. A groupOption of 0 selects List
        // and 1 selects GroupList; any other value keeps the default GroupList.
        runBlocking {
            withContext(Dispatchers.IO) {
                if (store.userPreferences().groupOption == 0) {
                    currentTab = DevicesTabs.List
                }
                if (store.userPreferences().groupOption == 1) {
                    currentTab = DevicesTabs.GroupList
                }
            }
        }
    }

    override fun onVisibleToUser() {
        // The activity is the lifecycle owner here, so onPause removes the observer explicitly.
        // LiveData delivers its current value on registration, so initView runs at once if a house
        // is already set.
        stateViewModel.currentHouse.observe(this.activity!!, observer)

        this.setTabs(currentTab)
        this.setViewNavigation()
    }

    override fun onPause() {
        super.onPause()
        stateViewModel.currentHouse.removeObserver(observer)
    }

    internal fun setTabs(activeTab: DevicesTabs) {
        this.requireView().findViewById<ImageButton>(R.id.devices_icon_group_list).isSelected =
                activeTab == DevicesTabs.GroupList
        this.requireView().findViewById<ImageButton>(R.id.devices_icon_list).isSelected =
                activeTab == DevicesTabs.List

        // currentTab tracks the highlighted icon, so the next onVisibleToUser restores the same
        // tab.
        currentTab = activeTab
    }

    private fun initView(house: HouseModel?) {
        // With no house, listeners set for an earlier house stay in place.
        if (house == null)
            return

        this.requireView()
            .findViewById<FloatingActionButton>(R.id.devices_add_new_fab).setOnClickListener {
                val intent = Intent(requireContext(), RegisterDeviceActivity::class.java)
                // The lambda captures this house, so the next non-null emission replaces the
                // listener with one for the new house.
                intent.putExtra("HOUSE_ID_EXTRAS", house.identifier)
                requireActivity().startActivity(intent)
            }

        this.requireView()
            .findViewById<FloatingActionButton>(R.id.devices_add_new_fab)
            .visibility = if (stateViewModel.isCurrentUserMaster()) VISIBLE else GONE

        this.requireView()
                .findViewById<SwipeRefreshLayout>(R.id.swipeDevicesFragment)
                .setOnRefreshListener()
                {
                    reloadTelemetry()
                }
    }

    private fun reloadTelemetry() {

        // Reads the house at refresh time rather than the one initView captured.
        val house = stateViewModel.currentHouse.value;
        if (house != null) {
            logger.debug("Pulling latest topology & telemetry...")
            uiScope.launch {
                withContext(Dispatchers.IO) {
                    // Any Throwable from the refresh is logged and swallowed. The finally block
                    // then stops the spinner on the main thread, so a failed pull does not leave
                    // the indicator spinning.
                    try {
                        logger.debug("pulling fresh house telemetry.")
                        com.garranex.mobile.core.api.GarraNexClient.houseStatusService.refreshHouseTelemetry(house);
                    } catch (ex: Throwable) {
                        logger.debug("DevicesFragment - error $ex")
                    } finally {
                        withContext(Dispatchers.Main) {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeDevicesFragment).isRefreshing = false;
                        }
                    }
                }
            }
            // Logged right after the launch, before the refresh coroutine has finished.
            logger.debug("Pulling latest topology & telemetry, done.")
        }
        else{
            // With no house the spinner is still cleared, so the swipe gesture ends.
            uiScope.launch {
                requireView()
                    .findViewById<SwipeRefreshLayout>(R.id.swipeDevicesFragment).isRefreshing= false;
            }
        }
    }

    private fun setViewNavigation() {
        this.requireView().findViewById<ImageButton>(R.id.devices_icon_list).setOnClickListener {
            uiScope.launch {
                withContext(Dispatchers.IO) {
                    // The preference is saved on IO before the tab switches, using the same 0/1
                    // values that onCreate reads.
                    store.updateUserPreferences { it.groupOption = 0 }
                }

                setTabs(DevicesTabs.List)
                Navigation.findNavController(this@DevicesFragment.activity!!, R.id.devices_nav_host_fragment).navigate(R.id.devicesListFragment)
            }

        }

        this.requireView().findViewById<ImageButton>(R.id.devices_icon_group_list).setOnClickListener {
            uiScope.launch {
                withContext(Dispatchers.IO) {
                    store.updateUserPreferences { it.groupOption = 1 }
                }

                setTabs(DevicesTabs.GroupList)
                Navigation.findNavController(this@DevicesFragment.activity!!, R.id.devices_nav_host_fragment).navigate(R.id.devicesGroupListFragment)
            }
        }

        // Navigates the nested host to the current tab's destination on every onVisibleToUser.
        val navController = Navigation.findNavController(this@DevicesFragment.activity!!, R.id.devices_nav_host_fragment)
        if (currentTab == DevicesTabs.List) {
            navController.navigate(R.id.devicesListFragment)
        }
        if (currentTab == DevicesTabs.GroupList) {
            navController.navigate(R.id.devicesGroupListFragment)
        }
    }
}
