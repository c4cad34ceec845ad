/*
 * Sets a zone's standby flag through the zones service and stores the requested state on the item.
 * It then refreshes the icons and reports the outcome on the main thread, and any thrown error
 * reports failure instead.
 */
package com.garranex.mobile.fragments.zones.details

import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.models.house.extensions.findZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ZoneDetailsItemFragment.applyStandby(stateToSet: Boolean) {

    try {
        val updatedHouse = GarraNexClient.zonesService.setStandBy(currentContext, item.name, stateToSet)
        item.standBy = stateToSet
        val clientZone = updatedHouse?.findZone(item.name)

        withContext(Dispatchers.Main) {
            // Icons update only when the returned house contains this zone, but the success
            // message shows either way.
            if (clientZone != null) {
                setIcons(clientZone.standBy, item.isAnyDeviceAttached, item.telemetry)
            }
            showResultMessage(true, stateToSet)
        }
    } catch (e: Throwable) {
        withContext(Dispatchers.Main) { showResultMessage(false, stateToSet) }
    }

}
