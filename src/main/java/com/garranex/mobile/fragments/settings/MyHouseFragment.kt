/*
 * Shows the current house's name, address, users and zones in settings, and lets the user delete
 * the house, remove its location, switch houses or edit the address. Once the screen is visible it
 * observes the shared state view model's current house, and each non-null value runs initView.
 * initView fills the views on the UI scope, sizes both lists, then recomputes which options are
 * shown. Deleting the house or its location first asks for confirmation in a prompt dialog, then
 * makes server calls inside onCallback with the progress overlay. The observer is added in
 * onVisibleToUser and removed in onPause, so these two calls come in pairs.
 */
package com.garranex.mobile.fragments.settings

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.garranex.mobile.CreateHouseActivity
import com.garranex.mobile.CreateHouseLocalizationActivity
import com.garranex.mobile.MainActivity
import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.info.UpdateHouseInfoRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseConfigurationRequest
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.extensions.sortUserModelByName
import com.garranex.mobile.core.api.models.house.extensions.sortZoneModelByName
import com.garranex.mobile.core.services.background.BackgroundLocationUpdateService
import com.garranex.mobile.core.utils.dpToPx
import com.garranex.mobile.fragments.PromptDialogFragment
import com.garranex.mobile.fragments.houses.SelectHouseDialogFragment
import com.garranex.mobile.fragments.zones.ZonesViewModel
import com.garranex.mobile.getMainNavController
import com.garranex.mobile.view.components.TermaFragment
import com.garranex.mobile.view.components.common.onCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.reflect.KClass

class MyHouseFragment : TermaFragment<MyHouseFragment>() {
    override val viewIdentifier: Int = R.layout.fragment_my_house
    override val className: KClass<MyHouseFragment> = MyHouseFragment::class
    override val navigationId: Int? = R.id.settingsFragment

    /**
     * Scoped to the activity, so every fragment of the same activity shares this instance. It is
     * created on first access, which is in initView, and activity!! throws if the fragment is
     * detached at that moment.
     */
    val zonesViewModel: ZonesViewModel by lazy {
        ViewModelProviders.of(activity!!).get(ZonesViewModel::class.java)
    }

    /**
     * Looked up in the hosting activity's layout, not the fragment's own view. It is handed to
     * onCallback around the delete and remove-location server calls.
     */
    val progressOverlay: View by lazy {
        activity!!.findViewById<View>(R.id.progress_overlay)
    }

    // Refreshes the view whenever the current house changes
    private val observer: Observer<HouseModel> = Observer {
        // Null values are ignored, so the screen keeps showing the last house it received.
        if (it != null) {
            initView(it)
        }
    }

    fun initView(house: HouseModel) {
        uiScope.launch {
            // For a house without a location, the address, city and country views get null text.
            requireView().findViewById<TextView>(R.id.house_info_name_text).text = house.name
            requireView().findViewById<TextView>(R.id.house_info_address_text).text = house.location?.streetAddress
            requireView().findViewById<TextView>(R.id.house_info_city_text).text = house.location?.city
            requireView().findViewById<TextView>(R.id.house_info_country_text).text = house.location?.country

            // Users and zones are sorted by name before they reach the adapters, and the signed-in
            // username is passed in as well.
            requireView().findViewById<ListView>(R.id.settings_my_house_users_list)
                .adapter = MyHouseUsersListAdapter(
                    this@MyHouseFragment.requireActivity(),
                    storageProvider.userContext().username,
                    house.users.toList().sortUserModelByName()
                )

            requireView().findViewById<ListView>(R.id.settings_my_house_zones_list).adapter =
                MyHouseZonesListAdapter(
                    this@MyHouseFragment.requireActivity(),
                    zonesViewModel,
                    house.zones.toList().sortZoneModelByName()
                )

            // The row heights 52 dp and 57 dp are multiplied by the row count, so they must match
            // how tall the rows really render; otherwise the lists end up clipped or padded.
            setListViewHeight(requireView().findViewById(R.id.settings_my_house_users_list), 52)
            setListViewHeight(requireView().findViewById(R.id.settings_my_house_zones_list), 57)

            // This is repeated after every house update because the options depend on the new
            // house's location.
            setOptionsVisibility()
        }
    }

    // Sizes the list so that all of its rows are shown
    fun setListViewHeight(listView: ListView, rowHeightInDp: Int) {
        // A list with no adapter has no row count to size by, so it is left alone.
        val listAdapter = listView.adapter ?: return
        val par = listView.layoutParams
        // For example, 4 users at 52 dp give 208 dp, converted to pixels; an empty adapter gives a
        // height of 0.
        par.height = (listAdapter.count * dpToPx(rowHeightInDp))
        listView.layoutParams = par
    }

    override fun onVisibleToUser() {
        // The fragment is the lifecycle owner, so the current house value is delivered once the
        // owner is active and then on each change.
        stateViewModel.currentHouse.observe(this, observer)

        requireView().findViewById<TextView>(R.id.settings_my_house_back_button).setOnClickListener {
            getMainNavController(activity!!).navigate(R.id.action_myHouseFragment_to_settingsFragment)
        }

        requireView().findViewById<ConstraintLayout>(R.id.my_house_delete).setOnClickListener {
            delete()
        }

        requireView().findViewById<ConstraintLayout>(R.id.my_house_delete_localization).setOnClickListener {
            deleteLocalization()
        }

        requireView().findViewById<ConstraintLayout>(R.id.my_house_change).setOnClickListener {
            SelectHouseDialogFragment().show(
                    requireFragmentManager(), className.qualifiedName)
        }

        // SMART LOCATION
        requireView().findViewById<ConstraintLayout>(R.id.house_location).setOnClickListener {
            setAddress()
        }

        requireView().findViewById<ConstraintLayout>(R.id.house_location_missing).setOnClickListener {
            setAddress()
        }

        // This runs before any observer callback, so currentHouse must already hold a value here.
        setOptionsVisibility()
    }

    fun setOptionsVisibility() {
        // turn off/on the delete button for different role
        val isUserMaster = stateViewModel.isCurrentUserMaster()
        requireView().findViewById<ConstraintLayout>(R.id.my_house_delete).visibility = if (isUserMaster) View.VISIBLE else View.GONE

        // Removal of presence detection is allowed only for master accounts and in case location for house was provided
        val lastLocation = stateViewModel.currentHouse.value!!.location
        // Only a master with a set location sees the remove-location and location buttons. A
        // non-master always gets house_location_missing, even when the house has a location.
        val isLocationSet = isUserMaster && lastLocation != null && lastLocation.isLocationSet()
        requireView().findViewById<ConstraintLayout>(R.id.my_house_delete_localization).visibility = if (isLocationSet) View.VISIBLE else View.GONE

        // Location buttons
        requireView().findViewById<ConstraintLayout>(R.id.house_location).visibility          = if (isLocationSet)   View.VISIBLE else View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.house_location_missing).visibility = if (!isLocationSet)  View.VISIBLE else View.GONE
    }

    private fun delete() {
        // The house is captured when the button is pressed, and the confirmed deletion acts on
        // that snapshot; with no current house, nothing happens.
        stateViewModel.currentHouse.value?.let { houseToDelete ->
            val deleteDialog = PromptDialogFragment.createForDelete(
                getString(R.string.settings_my_house_delete_house_prompt, houseToDelete.name),
                getString(R.string.settings_my_house_delete_house_prompt_title),
                requireContext())

            deleteDialog.setOnActionButtonClicked {
                uiScope.launch {
                    onCallback(progressOverlay) {
                        // Delete house and update house lists
                        GarraNexClient.houseService.deleteHouse(houseToDelete)
                        // The house list is reloaded after deletion to decide which screen comes
                        // next.
                        val houses = GarraNexClient.houseService.getAllHouses()

                        // Check if there are no houses set for currently logged user; if so open
                        // create house view
                        if (houses.isNullOrEmpty()) {
                            // NEW_TASK together with CLEAR_TASK replaces the whole back stack, so
                            // the user cannot navigate back to screens for the deleted house.
                            val intent = Intent(requireContext(), CreateHouseActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            startActivity(intent)
                        }
                        // In case there are user should select new house
                        else {
                            // Choosing a house restarts MainActivity in a cleared task.
                            SelectHouseDialogFragment(false).also { dialog ->
                                dialog.onHouseSelected = {
                                    val intent = Intent(requireContext(), MainActivity::class.java)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    startActivity(intent)
                                }
                                dialog.show(requireFragmentManager(), className.qualifiedName)
                            }
                        }
                    }
                }
            }
            deleteDialog.show(childFragmentManager, className.qualifiedName)
        }
    }

    private fun deleteLocalization() {
        stateViewModel.currentHouse.value?.let { houseToDelete ->
            val deleteDialog = PromptDialogFragment.createForDelete(
                getString(R.string.settings_my_house_delete_house_localization_prompt, houseToDelete.name),
                getString(R.string.settings_my_house_delete_house_localization_prompt_title),
                requireContext())

            deleteDialog.setOnActionButtonClicked {
                uiScope.launch {
                    onCallback(progressOverlay) {
                        // Update house to withdraw location
                        // Sent request
                        logger.debug("Removing house location info...")
                        // Every field except the identifier is passed as null.
                        val request = UpdateHouseInfoRequest(houseToDelete.identifier, null, null, null, null, null)

                        // Update information, setting location to null
                        val updatedHouse = GarraNexClient.houseService.updateHouseInfo(request)
                        logger.debug("Removing house location info, done...")
                        // A null result ends the callback early, so smart location stays on, the
                        // background service is untouched and the view is not refreshed.
                        if(updatedHouse == null)
                            return@onCallback

                        try {
                            // Disable product API suggesting that there is no need for smart location
                            kotlin.runCatching {
                                logger.debug("Change house location smart to off...")
                                val updateModel = updatedHouse.configuration.copy(smartLocalization = false)
                                val updateRequest = UpdateHouseConfigurationRequest.Init.fromModel(updatedHouse.identifier, updateModel)
                                GarraNexClient.houseService.updateHouseConfiguration(updateRequest)

                                logger.debug("Change house location smart to off, done...")
                            }.onFailure {
                                logger.debug("Change house location smart to off, failed: $it...")
                            }

                            // Disable background location update service
                            logger.debug("Change house location job to off...")
                            // The house list is fetched on the IO dispatcher, and the result
                            // decides whether any house still needs background location updates.
                            val houses = withContext(Dispatchers.IO) {
                                GarraNexClient.houseService.getAllHouses()
                            }

                            // For example, with two houses where the other still has
                            // smartLocalization on, the service keeps running. With an empty list,
                            // none is true and the service is stopped.
                            if(houses.none { it.configuration.smartLocalization }) {
                                logger.debug("Change house location job to off, processing...")
                                BackgroundLocationUpdateService.stop()
                                logger.debug("Change house location job to off, done...")
                            } else {
                                logger.debug("Change house location job to off, skipped...")
                            }
                        } catch (e: Throwable) {
                            // Failures while listing houses or stopping the service are logged and
                            // swallowed, so the finally block still runs.
                            logger.debug("Change house location job to off, failed: $e...")
                        } finally {
                            // Handle view update
                            withContext(Dispatchers.Main) {
                                // The view is always refreshed from the server's updated house and
                                // built on the main thread. If the configuration update failed,
                                // that house may still report smart location as on.
                                initView(updatedHouse)
                            }
                        }
                    }
                }
            }
            deleteDialog.show(childFragmentManager, className.qualifiedName)
        }
    }

    override fun onPause() {
        super.onPause()
        // No updates arrive while paused; the observer is added again on the next onVisibleToUser.
        stateViewModel.currentHouse.removeObserver(observer)
    }

    private fun setAddress() {
        val house = stateViewModel.currentHouse.value
        if(house != null) {
            // The extra keys are plain strings that CreateHouseLocalizationActivity must read
            // under the same names.
            Intent(context, CreateHouseLocalizationActivity::class.java).also {
                it.putExtra("HOUSE_NAME_EXTRAS", house.name)
                // Handle additional operation of changing own address in the current house
                it.putExtra("HOUSE_LOCALIZATION_EDITION", true)

                val location = house.location
                // Without a location, only the name and the edition flag are sent. Otherwise null
                // parts are sent as empty strings.
                if(location != null) {
                    it.putExtra("HOUSE_LOCALIZATION_EDITION_COUNTRY", location.country ?: "")
                    it.putExtra("HOUSE_LOCALIZATION_EDITION_CITY", location.city ?: "")
                    it.putExtra("HOUSE_LOCALIZATION_EDITION_STREET", location.streetAddress ?: "")
                }

                startActivity(it)
            }
        }
    }
}
