/*
 * Builds a serializable request to attach a device, named and given a serial number, to a named
 * zone of a house; the base class receives the AttachHouseZoneDevice type and a timestamp.
 */
package com.garranex.mobile.core.api.internal.requests.house.modifications.topology

import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationInnerRequest
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

/**
 * The timestamp is read from DateTime.utcNow once, when the object is constructed;
 * heatingPowerCapabilities defaults to null so callers may omit it.
 */
@Serializable
data class AttachHouseZoneDeviceRequest(
    val houseIdentifier: String,
    val houseZoneName: String,
    val deviceName: String,
    val heatingPowerCapabilities: Int? = null,
    val serialNumber: String
) : HouseModificationInnerRequest(
    createdAt = DateTime.utcNow,
    objectType = HouseModificationRequestType.AttachHouseZoneDevice
)
