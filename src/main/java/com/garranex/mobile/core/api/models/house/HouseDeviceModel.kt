/*
 * Serializable record of one house device; heating power, zone-sensor flag and group id default to
 * null when omitted.
 */
package com.garranex.mobile.core.api.models.house

import kotlinx.serialization.Serializable

@Serializable
data class HouseDeviceModel(
    var deviceIdentifier: String,
    var name: String,
    var mac: String,
    var heatingPowerCapabilities: Double? = null,
    var isZoneTemperatureSensor: Boolean? = null,
    var type: DeviceTypes,
    var groupId: String? = null
)
