/*
 * Holds a zone device's new name and optional heating power capabilities, which default to null.
 */
package com.garranex.mobile.core.api.internal.requests.house.modifications.topology

import kotlinx.serialization.Serializable

@Serializable
data class UpdateHouseZoneDeviceRequestChange(
    val deviceName: String,
    val heatingPowerCapabilities: Int? = null
)
