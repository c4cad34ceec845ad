/*
 * Shows the house's zones as swipeable pages sorted by name, and keeps the selected zone of an
 * activity-wide ZonesViewModel in step with the page on screen. onVisibleToUser builds the pager,
 * adapter and tab indicator, starts observing the zone list and wires the listeners. onPause stops
 * that observation. Zone updates go through the observer, which rebinds or replaces the adapter
 * and then moves the pager to the selected zone. Page swipes go the other way, writing the
 * selected zone and refreshing the header name and eco icon. Renames are sent online first, then
 * applied locally and replayed through the observer.
 */
package com.garranex.mobile.fragments.zones.details

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseZoneRequest
import com.garranex.mobile.core.api.models.house.extensions.sortZoneByName
import com.garranex.mobile.core.models.EcoType
import com.garranex.mobile.core.utils.InputValidators
import com.garranex.mobile.core.utils.ZoneHelper
import com.garranex.mobile.core.utils.dpToPx
import com.garranex.mobile.fragments.schedules.edit.ScheduleEditNameDialog
import com.garranex.mobile.fragments.schedules.edit.ScheduleEditNameDialogType
import com.garranex.mobile.fragments.zones.ZoneModel
import com.garranex.mobile.fragments.zones.ZonesViewModel
import com.garranex.mobile.getMainNavController
import com.garranex.mobile.view.components.TermaFragment
import com.garranex.mobile.view.components.common.onCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.reflect.KClass

class ZoneDetailsFragment : TermaFragment<ZoneDetailsFragment>() {
    override val viewIdentifier: Int
        get() = R.layout.fragment_zone_details
    override val className: KClass<ZoneDetailsFragment>
        get() = ZoneDetailsFragment::class
    override val navigationId: Int?
        get() = R.id.zonesFragment

    /**
     * Looked up in the hosting activity's layout rather than this fragment's view, and only on
     * first use; activity!! throws if the fragment is detached by then.
     */
    private val progressOverlayReference by lazy { activity!!.findViewById<View>(R.id.progress_overlay) }

    /**
     * Scoped to the activity, so the zones and selected zone are shared with other fragments of
     * the same activity.
     */
    private val viewModel: ZonesViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(ZonesViewModel::class.java)
    }

    /**
     * Held in a field so that the same instance can be removed in onPause and called directly
     * after a rename.
     */
    private val observer = Observer<List<ZoneModel>> {
        logger.debug("On zone change event: ${viewModel.selectedZone.value}")
        val adapter = view!!.findViewById<ViewPager>(R.id.zone_details_view_pager).adapter as ZoneDetailsAdapter
        val sortedZones = it.sortZoneByName()
        // A page stays bound to the zone it was built for, so when the names or their order
        // change the pager gets a new adapter instead of new zones.
        if (sortedZones.map { zone -> zone.name } == (0 until adapter.count).map { i -> adapter.getZone(i).name }) {
            adapter.setZones(sortedZones)
        } else {
            view!!.findViewById<ViewPager>(R.id.zone_details_view_pager).adapter =
                ZoneDetailsAdapter(sortedZones, childFragmentManager, requireContext())
        }
        // Any failure while repositioning is only logged, so the adapter update above still
        // stands.
        try {
            val mapped = sortedZones.map { it.name }
            // Matches by name; gives -1 when no zone is selected or its name is absent from the
            // list.
            val currentPosition = mapped.indexOf(viewModel.selectedZone.value?.name)
            val currentItem = view!!.findViewById<ViewPager>(R.id.zone_details_view_pager).currentItem
            logger.debug("On zone change event, trying to reload to: $currentPosition")
            // Example: with zones [Bath, Bed, Kitchen], Kitchen selected and page 0 showing,
            // currentPosition is 2 and the pager is moved there; when both are 2 nothing is set.
            if (currentItem != currentPosition) {
                logger.debug("On zone change event, trying to reload to: $currentPosition setting from ${view!!.findViewById<ViewPager>(R.id.zone_details_view_pager).currentItem}")
                view!!.findViewById<ViewPager>(R.id.zone_details_view_pager).currentItem = currentPosition
            } else {
                logger.debug("On zone change event, trying to reload to: $currentPosition - skipped already set.")
            }
        } catch (e: Throwable) {
            logger.debug("On zone change currentItem - failed to reload location")
        }
    }

    private val onPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {

        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        // Re-sorts the zones the same way the adapter's list was sorted, so position picks the
        // zone shown on that page.
        override fun onPageSelected(position: Int) {
            viewModel.selectedZone.value = viewModel.zones.value.sortZoneByName()[position]
            view!!.findViewById<TextView>(R.id.zone_details_item_text).text = viewModel.selectedZone.value!!.name
            // The eco icon follows the set temperature that ZoneHelper finds for this zone in the
            // current house.
            val eco = EcoType.fromTemperature(ZoneHelper.getSetTemperature(stateViewModel.currentHouse.value!!, viewModel.selectedZone.value!!))
            view!!.findViewById<ImageView>(R.id.eco_type_icon).setImageResource(eco.icon())
            try {
                logger.debug("onPageSelected: ${view!!.findViewById<ViewPager>(R.id.zone_details_view_pager).currentItem}")
            } catch (e: Throwable) { }
        }
    }

    /**
     * The indicator is tied to the pager before the adapter is set. Observing starts after the
     * first adapter is in place, so the observer always finds one to compare against.
     */
    override fun onVisibleToUser() {
        var zones = viewModel.zones.value.sortZoneByName()
        view!!.findViewById<TabLayout>(R.id.zone_details_pager_indicator)
            .setupWithViewPager(view!!.findViewById(R.id.zone_details_view_pager))

        view!!.findViewById<ViewPager>(R.id.zone_details_view_pager).adapter =
            ZoneDetailsAdapter(zones, childFragmentManager, requireContext())
        // Unlike the observer, this looks up the selected zone by ZoneModel equality, not by name.
        view!!.findViewById<ViewPager>(R.id.zone_details_view_pager).currentItem = zones.indexOf(viewModel.selectedZone.value)
        // A 15 dp gap between pages, converted to pixels for the pager.
        view!!.findViewById<ViewPager>(R.id.zone_details_view_pager).pageMargin = 15.dpToPx()
        viewModel.zones.observe(this, observer)

        view!!.findViewById<TextView>(R.id.zone_details_back_button).setOnClickListener {
            activity!!.getMainNavController().navigate(R.id.mainStartFragment)
        }

        view!!.findViewById<ViewPager>(R.id.zone_details_view_pager).addOnPageChangeListener(onPageChangeListener)
        view!!.findViewById<TextView>(R.id.zone_details_item_text).text = viewModel.selectedZone.value?.name

        view!!.findViewById<TextView>(R.id.zone_details_item_text)
            .setOnClickListener {
                // The dialog takes a name of 1 to 30 characters; the same bounds are checked again
                // before sending.
                val scheduleEditNameDialog =
                    ScheduleEditNameDialog(viewModel.selectedZone.value!!.name, 1, 30, ScheduleEditNameDialogType.UpdateZoneName)
                scheduleEditNameDialog.onSave = {
                    if (!pendingNameCallback) {
                        val oldName = viewModel.selectedZone.value?.name!!
                        // Saving an unchanged name does nothing and leaves the dialog open.
                        if (oldName != it) {
                            uiScope.launch {
                                progressOverlayReference.onCallback {
                                    pendingNameCallback = true
                                    try {
                                        // When validation fails nothing is sent and the dialog
                                        // stays open.
                                        if (InputValidators.requiredLength(requireContext(), it, R.string.schedule_edit_name, 1, 30, true)) {
                                            // The request finds the zone by its old name and
                                            // carries the new name in change.
                                            val request = UpdateHouseZoneRequest.Init.fromZoneModel(stateViewModel.currentHouse.value!!, oldName).apply { change.houseZoneName = it }
                                            // A null response becomes an exception, which the
                                            // catch below swallows, so the dialog stays open and
                                            // the local name is unchanged.
                                            GarraNexClient.houseService.updateHouseZoneOnlineOnly(request)!!
                                            scheduleEditNameDialog.close()
                                            // The view model and the views are updated on the main
                                            // thread.
                                            withContext(Dispatchers.Main) {
                                                viewModel.selectedZone.value?.name = it
                                                view?.findViewById<TextView>(R.id.zone_details_item_text)!!.text = it
                                                // The new name can change the sorted order, so the
                                                // pages are laid out again as for a zones update.
                                                viewModel.zones.value?.let { zones ->
                                                    zones.firstOrNull { zone -> zone.name == oldName }?.name = it
                                                    observer.onChanged(zones)
                                                }
                                            }
                                        }

                                    }   catch (e: Throwable) {}
                                    // Reached after success and after any caught failure, so
                                    // another rename can start.
                                    pendingNameCallback = false
                                }
                            }
                        }
                    }

                }
                scheduleEditNameDialog.show(childFragmentManager, className.qualifiedName)
            }
    }

    /**
     * True while a rename request is in flight; it is set and cleared inside the progress overlay
     * callback.
     */
    private var pendingNameCallback = false

    override fun onPause() {
        super.onPause()
        // Pairs with the observe call in onVisibleToUser, so zone updates stop reaching this
        // fragment's views while it is paused.
        viewModel.zones.removeObserver(observer)
    }
}
