/*
 * Shows and edits four notification flags of the current house's configuration through switch
 * buttons. While the observer added in onViewCreated is registered, every currentHouse value is
 * copied into the switch positions; onPause removes that observer. onVisibleToUser wires the back
 * button and a listener on each switch. Each listener calls updateHouseConfiguration, which, in a
 * uiScope coroutine wrapped by onCallback with the progress overlay, builds a configuration from
 * the house's copy() and all four switch positions. It applies the changed flag and sends the
 * result through the house service.
 */
package com.garranex.mobile.fragments.settings

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.suke.widget.SwitchButton
import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseConfigurationRequest
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.configuration.HouseConfigurationModel
import com.garranex.mobile.view.components.TermaFragment
import com.garranex.mobile.view.components.common.onCallback
import kotlin.reflect.KClass
import kotlinx.coroutines.launch

class NotificationsSettingsFragment : TermaFragment<NotificationsSettingsFragment>() {

    override val viewIdentifier: Int = R.layout.fragment_notifications_settings
    override val className: KClass<NotificationsSettingsFragment> = NotificationsSettingsFragment::class
    override val navigationId: Int? = R.id.settingsFragment

    /**
     * Kept in a field so that onPause removes the very instance that was registered; a fresh
     * Observer(::initView) would be a different object and would not match.
     */
    private val observer = Observer(::initView)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment itself is the lifecycle owner, so LiveData also detaches the observer when
        // the fragment is destroyed.
        stateViewModel.currentHouse.observe(this, observer)
    }

    override fun onPause() {
        super.onPause()
        stateViewModel.currentHouse.removeObserver(observer)
    }

    private fun initView(house : HouseModel?) {
        // A null house leaves all four switches in their current positions.
        house?.let {
            val configuration = house.configuration

            requireView().findViewById<SwitchButton>(R.id.low_batter_notification_switch).isChecked =
                configuration.notifyAboutLowBatteryState

            requireView().findViewById<SwitchButton>(R.id.open_window_notification_switch).isChecked =
                configuration.notifyAboutOpenWindow

            requireView().findViewById<SwitchButton>(R.id.lack_of_external_sensor_notification_switch).isChecked =
                configuration.notifyAboutMissingTemperatureSensor

            requireView().findViewById<SwitchButton>(R.id.schedule_start_notification_card_switch).isChecked =
                configuration.notifyAboutScheduleStart
        }
    }

    /**
     * Listeners are attached here rather than in onViewCreated; setting them again replaces the
     * earlier ones.
     */
    override fun onVisibleToUser() {
        requireView().findViewById<TextView>(R.id.settings_notifications_back_button).setOnClickListener {
            // fragmentManager is null when the fragment is not attached, and in that case the tap
            // does nothing.
            fragmentManager?.popBackStack()
        }

        // Each switch changes only its own flag. The other flags are taken from the positions of
        // their switches when the request is built.
        requireView().findViewById<SwitchButton>(R.id.low_batter_notification_switch)
            .setOnCheckedChangeListener { _, isChecked ->
                logger.debug("Changing low battery_empty notification setting to $isChecked")
                // isChecked is the switch's new position; for example, turning this switch off
                // sends a configuration with notifyAboutLowBatteryState set to false.
                updateHouseConfiguration { config ->
                    config.notifyAboutLowBatteryState = isChecked
                }
            }

        requireView().findViewById<SwitchButton>(R.id.open_window_notification_switch)
            .setOnCheckedChangeListener { _, isChecked ->
                logger.debug("Changing opened window notification setting to $isChecked")
                updateHouseConfiguration { config ->
                    config.notifyAboutOpenWindow = isChecked
                }
            }

        requireView().findViewById<SwitchButton>(R.id.lack_of_external_sensor_notification_switch)
            .setOnCheckedChangeListener { _, isChecked ->
                logger.debug("Changing missing external sensor notification setting to $isChecked")
                updateHouseConfiguration { config ->
                    config.notifyAboutMissingTemperatureSensor = isChecked
                }
            }

        requireView().findViewById<SwitchButton>(R.id.schedule_start_notification_card_switch)
            .setOnCheckedChangeListener { _, isChecked ->
                logger.debug("Changing schedule start notification setting to $isChecked")
                updateHouseConfiguration { config ->
                    config.notifyAboutScheduleStart = isChecked
                }
            }
    }

    private fun updateHouseConfiguration(updateAction : (configuration : HouseConfigurationModel) -> Unit) {
        // The overlay is looked up in the hosting activity, so this must only be called while the
        // fragment is attached.
        val topFrame = activity!!.findViewById<FrameLayout>(R.id.progress_overlay)

        uiScope.launch {
            onCallback(topFrame) {
                // Any exception from reading the views or from the request is swallowed. The
                // switches then stay wherever the user left them.
                try {
                    // The house is read when the coroutine runs, not when the switch was toggled.
                    // With no current house, nothing is sent.
                    val house = stateViewModel.currentHouse.value

                    if (house != null) {
                        // The flags are written onto the result of copy() rather than directly
                        // onto house.configuration.
                        val currentConfig = house.configuration.copy()
                        val root = requireView()
                        currentConfig.notifyAboutLowBatteryState =
                            root.findViewById<SwitchButton>(R.id.low_batter_notification_switch).isChecked
                        currentConfig.notifyAboutOpenWindow =
                            root.findViewById<SwitchButton>(R.id.open_window_notification_switch).isChecked
                        currentConfig.notifyAboutMissingTemperatureSensor =
                            root.findViewById<SwitchButton>(R.id.lack_of_external_sensor_notification_switch).isChecked
                        currentConfig.notifyAboutScheduleStart =
                            root.findViewById<SwitchButton>(R.id.schedule_start_notification_card_switch).isChecked

                        // updateAction runs after the four switch reads, so the flag it sets
                        // overrides the value read for that switch. Because it writes that same
                        // switch's new isChecked, the two normally agree.
                        updateAction(currentConfig)

                        // The request pairs the house identifier with the edited configuration, so
                        // all four flags are sent together, not only the one that changed.
                        GarraNexClient.houseService.updateHouseConfiguration(UpdateHouseConfigurationRequest.Init.fromModel(
                            house.identifier, currentConfig))
                    }
                } catch (e: Throwable) { }
            }
        }
    }

}
