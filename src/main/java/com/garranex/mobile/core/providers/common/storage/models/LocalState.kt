/*
 * Serializable local state that holds house topology, topology changes, device telemetry,
 * per-house notifications and the current house identifier, stored through the JSON storage entity
 * base class.
 */
package com.garranex.mobile.core.providers.common.storage.models

import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.telemetry.DeviceTelemetry
import com.garranex.mobile.core.providers.common.storage.engine.JsonStorageEntity
import kotlinx.serialization.Serializable

@Serializable
data class LocalState(
    var housesTopology: MutableList<HouseModel>,
    var housesTopologyChanges: MutableList<HouseModelChange>,
    var devicesTelemetry: MutableList<DeviceTelemetry>,
    var notifications: MutableList<HouseNotificationsAggregate>,
    var currentHouseIdentifier: String,
) : JsonStorageEntity() {
    companion object {
        /**
         * Builds a state with empty lists and an empty current house identifier; each call creates
         * new mutable lists, so states share no list.
         */
        fun default(): LocalState = LocalState(
            housesTopology = mutableListOf(),
            housesTopologyChanges = mutableListOf(),
            devicesTelemetry = mutableListOf(),
            notifications = mutableListOf(),
            currentHouseIdentifier = String(),
        )
    }
}
