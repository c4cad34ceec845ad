/*
 * Carries the house identifier and device serial number for a detach-device house modification,
 * built on the shared HouseModificationInnerRequest base.
 */
package com.garranex.mobile.core.api.internal.requests.house.modifications.topology

import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationInnerRequest
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

/**
 * The base is given DateTime.utcNow and the DetachHouseZoneDevice type, so callers supply only the
 * two identifiers.
 */
@Serializable
internal data class DetachHouseZoneDeviceRequest(
    val houseIdentifier: String,
    val serialNumber: String,
) : HouseModificationInnerRequest(DateTime.utcNow, HouseModificationRequestType.DetachHouseZoneDevice)
