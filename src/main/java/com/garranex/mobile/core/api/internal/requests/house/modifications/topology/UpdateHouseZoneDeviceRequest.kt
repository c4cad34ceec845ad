/*
 * Describes a kotlinx-serializable request that changes one device, found by serial number within
 * a named zone of a house, using the change values from UpdateHouseZoneDeviceRequestChange.
 */
package com.garranex.mobile.core.api.internal.requests.house.modifications.topology

import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationInnerRequest
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

/**
 * The base type gets DateTime.utcNow at each construction, so callers never supply the timestamp.
 */
@Serializable
data class UpdateHouseZoneDeviceRequest(
    val houseIdentifier: String,
    val houseZoneName: String,
    val serialNumber: String,
    val change: UpdateHouseZoneDeviceRequestChange
) : HouseModificationInnerRequest(DateTime.utcNow, HouseModificationRequestType.UpdateHouseZoneDevice)
