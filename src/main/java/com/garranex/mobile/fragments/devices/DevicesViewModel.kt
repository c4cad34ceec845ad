/*
 * Keeps the house's device list as LiveData and refreshes it from telemetry update messages on the
 * message bus. It subscribes when it is created and unsubscribes when it is cleared. Each message
 * first updates the telemetry of the selected device in place, then asks the zones telemetry
 * service to rebuild the full device list from the message's house and telemetries, and then posts
 * that list to observers.
 */
package com.garranex.mobile.fragments.devices

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.garranex.mobile.core.network.HouseRequestRouterUpdateMessageSubscriber
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.messagebus.IMessageBus
import com.garranex.mobile.core.services.zones.IZonesTelemetryService
import com.garranex.mobile.view.components.TermaViewModel
import kotlinx.coroutines.launch
import org.kodein.di.generic.instance

class DevicesViewModel(application: Application) : TermaViewModel(application) {
    private val bus
            by ServiceProvider.fetch.instance<IMessageBus>()

    internal val zonesTelemetryService  by
        ServiceProvider.fetch.instance<IZonesTelemetryService>()

    var devices: MutableLiveData<List<DeviceData>> = MutableLiveData()

    var currentDevice: DeviceData? = null

    /**
     * The subscriber is kept in a field so that onCleared unregisters the same instance that init
     * registered.
     */
    private val subscriber = createSubscriber()

    init {
        logger.debug("Adding subscriptions")
        bus.register(subscriber)
    }

    override fun onCleared() {
        logger.debug("Removing subscriptions")

        super.onCleared()
        bus.unregister(subscriber)
    }

    private fun createSubscriber() : HouseRequestRouterUpdateMessageSubscriber {
        return HouseRequestRouterUpdateMessageSubscriber { msg ->
            this.uiScope.launch {
                logger.debug(
                    "[DevicesViewModel] House(" + msg.house.identifier + ")" +
                            " receive telemetry change event"
                )

                // Serial numbers are matched to deviceIdentifier ignoring case. The update changes
                // the existing DeviceData object, so anything holding currentDevice sees the new
                // telemetry without a new LiveData value.
                for (telemetry in msg.telemetries) {
                    if (this@DevicesViewModel.currentDevice != null
                        && telemetry.serialNumber.equals(
                            this@DevicesViewModel.currentDevice!!.device.deviceIdentifier,
                            ignoreCase = true
                        )
                    ) {
                        logger.debug(
                            "[DevicesViewModel] House(" + msg.house.identifier + ")" +
                                    " Device(" + telemetry.serialNumber + ") updating current device data..."
                        )

                        this@DevicesViewModel.currentDevice!!.telemetry = telemetry
                    }
                }

                // The list is rebuilt from the whole message, not patched, so each update replaces
                // every row.
                val devices = zonesTelemetryService.getDevicesData(
                    msg.house,
                    msg.telemetries
                )

                logger.debug(
                    "[DevicesViewModel] House(" + msg.house.identifier + ")" +
                            " sending ui updates"
                )

                // postValue delivers the list to observers on the main thread, and if several
                // lists are posted before delivery, observers receive only the last one.
                this@DevicesViewModel.devices.postValue(devices)
            }
        }
    }
}
