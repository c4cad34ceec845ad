/*
 * Shows one zone's smart-localization and holiday-mode temperatures and its schedule name, draws
 * users' positions when the house has smart localization on, and lets the user edit either
 * temperature or pick a schedule. When the fragment becomes visible it reads the zone name from
 * its arguments, observes the current house and wires click handlers, and each house update
 * re-renders the view through initView. Saving a temperature dialog builds an update request from
 * the current house, converts the value back to its normalized form, validates it and sends it
 * online. The label is rewritten only after that call returns without throwing. onVisibleToUser
 * must run before any handler, because it sets zoneName and positionsDispatcher; onPause detaches
 * the observer.
 */
package com.garranex.mobile.fragments.schedules

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import com.garranex.mobile.R
import com.garranex.mobile.getMainNavController
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseZoneRequest
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.extensions.findZone
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.ITemperatureProvider
import com.garranex.mobile.core.utils.toTemperatureString
import com.garranex.mobile.core.utils.toText
import com.garranex.mobile.core.validators.IValidator
import com.garranex.mobile.fragments.SetTemperatureDialog
import com.garranex.mobile.view.components.TermaFragment
import com.garranex.mobile.view.components.common.onCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.kodein.di.CompositeTypeToken
import org.kodein.di.Instance
import org.kodein.di.TT
import org.kodein.di.TypeToken
import org.kodein.di.generic.instance
import kotlin.reflect.KClass

class ZoneScheduleSettingsFragment : TermaFragment<ZoneScheduleSettingsFragment>() {

    override val viewIdentifier: Int = R.layout.fragment_zone_schedule_settings
    override val className: KClass<ZoneScheduleSettingsFragment>
        get() = ZoneScheduleSettingsFragment::class
    override val navigationId: Int? = R.id.zonesFragment

    /**
     * Set in onVisibleToUser; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var zoneName: String
    private lateinit var positionsDispatcher: PositionsDispatcher
    private val temperatureProvider: ITemperatureProvider by ServiceProvider.fetch.instance()

    /**
     * Looked up in the activity's layout, not this fragment's view, and only on first use;
     * activity!! throws if the fragment is detached at that moment.
     */
    private val overlay: View by lazy { activity!!.findViewById<View>(R.id.progress_overlay) }

    /**
     * Kept as a field so the very same instance registered in onVisibleToUser can be removed in
     * onPause.
     */
    private val observer = Observer<HouseModel?> {
        initView(it)
    }

    /**
     * A composite token carries the generic argument that a plain class token loses to erasure;
     * the cast restores the static type.
     */
    @Suppress("UNCHECKED_CAST")
    private val validator: IValidator<UpdateHouseZoneRequest> by ServiceProvider.fetch.Instance(
        CompositeTypeToken(TT(IValidator::class.java), TT(UpdateHouseZoneRequest::class.java))
            as TypeToken<IValidator<UpdateHouseZoneRequest>>)

    override fun onVisibleToUser() {

        // The "zoneName" argument is mandatory; if it is absent the !! throws.
        zoneName = arguments!!.getString("zoneName")!!
        positionsDispatcher = PositionsDispatcher(activity!!)

        // LiveData hands an already-set house to a new observer at once, so the view fills in
        // without waiting for a change.
        stateViewModel.currentHouse.observe(this, observer)

        // Runs on every visibility; setOnClickListener replaces the earlier listener, so handlers
        // do not pile up.
        setOnClickListeners()
    }

    override fun onPause() {

        super.onPause()

        stateViewModel.currentHouse.removeObserver(observer)
    }

    private fun initView(house: HouseModel?) {

        if (house == null)
            return

        // An unknown zone name leaves the view as it is.
        val zone = house.findZone(zoneName) ?: return

        requireView().findViewById<TextView>(R.id.zone_schedule_settings_zone_name).text = zone.name

        // The model holds normalized temperatures; denormalize converts them to the user's unit
        // for display.
        requireView().findViewById<TextView>(R.id.zone_schedule_settings_smart_localization_temp_set).text =
            temperatureProvider.denormalize(zone.smartLocalizationTemperature).toTemperatureString()

        requireView().findViewById<TextView>(R.id.zone_schedule_settings_smart_localization_set_degrees).text =
            temperatureProvider.unitName

        requireView().findViewById<TextView>(R.id.zone_schedule_settings_holiday_mode_temp_set).text =
            temperatureProvider.denormalize(zone.holidayModeTemperature).toTemperatureString()

        requireView().findViewById<TextView>(R.id.zone_schedule_settings_holiday_mode_set_degrees).text =
            temperatureProvider.unitName

        requireView().findViewById<Button>(R.id.zone_schedule_settings_select_schedule_button).text = zone.schedule.name

        // Positions are drawn only with smart localization enabled; clear runs first so repeated
        // house updates do not stack drawings.
        if (house.configuration.smartLocalization) {
            uiScope.launch {
                val userName = storageProvider.userContext().username

                positionsDispatcher.clear()
                positionsDispatcher.drawHouseUsersPositions(userName, house)
            }
        }

    }

    private fun setOnClickListeners() {

        requireView().findViewById<TextView>(R.id.zone_schedule_settings_back_button).setOnClickListener {
            val navController = getMainNavController(activity!!)
            navController.navigate(R.id.action_zoneScheduleSettingsFragment_to_zoneDetailsFragment)
        }

        requireView().findViewById<ConstraintLayout>(R.id.set_smart_localization_temp_layout).setOnClickListener {
            val currentSmartTemperature = requireView().findViewById<TextView>(R.id.zone_schedule_settings_smart_localization_temp_set).toText().toDouble()

            SetTemperatureDialog(currentSmartTemperature).apply {
                onSave = {
                    setSmartLocalizationTemperature(it)
                }
                show(this@ZoneScheduleSettingsFragment.childFragmentManager, this@ZoneScheduleSettingsFragment.className.qualifiedName)
            }
        }

        requireView().findViewById<ConstraintLayout>(R.id.set_holiday_mode_temp_layout).setOnClickListener {
            val currentHolidayTemperature = requireView().findViewById<TextView>(R.id.zone_schedule_settings_holiday_mode_temp_set).toText().toDouble()

            SetTemperatureDialog(currentHolidayTemperature).apply {
                onSave = {
                    setHolidayModeTemperature(it)
                }
                show(this@ZoneScheduleSettingsFragment.childFragmentManager, this@ZoneScheduleSettingsFragment.className.qualifiedName)
            }
        }

        requireView().findViewById<Button>(R.id.zone_schedule_settings_select_schedule_button).setOnClickListener {
            val navController = getMainNavController(activity!!)
            navController.navigate(
                R.id.action_zoneScheduleSettingsFragment_to_scheduleFragment,
                bundleOf("zoneName" to zoneName))
        }
    }

    private fun setSmartLocalizationTemperature(newTemperature: Double) {

        // Compared with the shown value; an exact match such as 21.0 and 21.0 skips the network
        // call entirely.
        val currentTemperature = requireView().findViewById<TextView>(R.id.zone_schedule_settings_smart_localization_temp_set).toText().toDouble()

        if (currentTemperature == newTemperature)
            return

        uiScope.launch {

            overlay.onCallback {

                try {

                    // Reads the latest house value; the !! throws if it is null, and the catch
                    // below absorbs that.
                    val house = stateViewModel.currentHouse.value!!

                    val request = UpdateHouseZoneRequest.Init.fromZoneModel(house, zoneName)

                    // normalize is the counterpart of the denormalize used when rendering, so the
                    // request carries the stored form rather than the display unit.
                    request.change.smartLocalizationTemperature = temperatureProvider.normalize(newTemperature)

                    // A rejected request ends the callback without sending anything or touching
                    // the label.
                    if (!validator.validate(requireActivity(), request))
                        return@onCallback

                    // A null result makes !! throw, which falls into the catch and leaves the
                    // label as it was.
                    GarraNexClient.houseService.updateHouseZoneOnlineOnly(request)!!

                    // Switches to the Main dispatcher so the view is touched on the UI thread.
                    withContext(Dispatchers.Main) {
                        requireView().findViewById<TextView>(R.id.zone_schedule_settings_smart_localization_temp_set).text = newTemperature.toTemperatureString()
                    }
                } catch (exception: Throwable) {
                    // A failed update leaves the displayed temperature unchanged.
                }
            }
        }
    }

    /**
     * Mirrors setSmartLocalizationTemperature, with holidayModeTemperature and the holiday label
     * in place of the smart-localization ones.
     */
    private fun setHolidayModeTemperature(newTemperature: Double) {

        val currentTemperature = requireView().findViewById<TextView>(R.id.zone_schedule_settings_holiday_mode_temp_set).toText().toDouble()

        if (currentTemperature == newTemperature)
            return

        uiScope.launch {

            overlay.onCallback {

                try {
                    val house = stateViewModel.currentHouse.value!!

                    val request = UpdateHouseZoneRequest.Init.fromZoneModel(house, zoneName)

                    // Same normalization as the smart-localization path, applied to the
                    // holiday-mode field of the request.
                    request.change.holidayModeTemperature = temperatureProvider.normalize(newTemperature)

                    if (!validator.validate(requireActivity(), request))
                        return@onCallback

                    // As in the smart-localization path, a null result or a thrown error skips the
                    // label update below.
                    GarraNexClient.houseService.updateHouseZoneOnlineOnly(request)!!

                    withContext(Dispatchers.Main) {
                        requireView().findViewById<TextView>(R.id.zone_schedule_settings_holiday_mode_temp_set).text = newTemperature.toTemperatureString()
                    }
                } catch (exception: Throwable) {
                    // A failed update leaves the displayed temperature unchanged.
                }
            }
        }
    }
}
