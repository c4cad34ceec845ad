/*
 * Keeps the zone list and the selected zone for the zones screen, fed by house update messages
 * from the message bus. One subscriber is registered at construction and unregistered in
 * onCleared, so updates only arrive while the view model is alive. Each message is handled on the
 * UI coroutine scope: the telemetry service builds zone models, which are posted to the zones
 * LiveData. When a message carries no telemetry, the first zone is also posted as the selection.
 */
package com.garranex.mobile.fragments.zones

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.garranex.mobile.core.network.HouseRequestRouterUpdateMessageSubscriber
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.messagebus.IMessageBus
import com.garranex.mobile.core.services.zones.IZonesTelemetryService
import com.garranex.mobile.view.components.TermaViewModel
import kotlinx.coroutines.launch
import org.kodein.di.Instance
import org.kodein.di.TT
import org.kodein.di.TypeReference

class ZonesViewModel(application: Application) : TermaViewModel(application) {
    private val bus: IMessageBus by ServiceProvider.fetch.Instance(TT(object : TypeReference<IMessageBus>() {}), null)
    private val zonesTelemetryService: IZonesTelemetryService by ServiceProvider.fetch.Instance(TT(object : TypeReference<IZonesTelemetryService>() {}), null)

    var zones: MutableLiveData<List<ZoneModel>> = MutableLiveData<List<ZoneModel>>()
    var selectedZone: MutableLiveData<ZoneModel> = MutableLiveData<ZoneModel>()
    /**
     * Built once so that the same instance is both registered and unregistered.
     */
    private val subscriber = createSubscriber()

    /**
     * Runs after the property initializers above, so the subscriber already exists when it is
     * registered.
     */
    init {
        bus.register(subscriber)
    }

    override fun onCleared() {
        super.onCleared()
        bus.unregister(subscriber)
    }

    private fun createSubscriber(): HouseRequestRouterUpdateMessageSubscriber {
        return HouseRequestRouterUpdateMessageSubscriber { message ->
            uiScope.launch {
                logger.debug("[ZonesViewModel] House(${message.house.identifier}) receive telemetry change event")
                var zones = zonesTelemetryService.getHouseZonesModels(message.house, message.telemetries)
                // With no telemetry the selection resets to the first zone, or to null when the
                // list is empty.
                if (message.telemetries.count() == 0) {
                    logger.debug("[ZonesViewModel] House(${message.house.identifier}) telemetry not found selecting first zone")
                    selectedZone.postValue(zones.firstOrNull())
                }
                logger.debug("[ZonesViewModel] House(${message.house.identifier}) sending ui updates")
                // Qualified because the local zones variable shadows the LiveData property.
                this@ZonesViewModel.zones.postValue(zones)
            }
        }
    }
}
