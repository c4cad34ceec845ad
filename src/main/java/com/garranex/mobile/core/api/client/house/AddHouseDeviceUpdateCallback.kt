/*
 * Attaches a device to the cached house topology by passing an AddHouseDeviceUpdateLambda to
 * topologyStore.update under the request's house identifier.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.AttachHouseZoneDeviceRequest

internal suspend fun GarraNexHouseService.addHouseDeviceUpdateCallback(request: AttachHouseZoneDeviceRequest, deviceMac: String) {
    topologyStore.update(request.houseIdentifier, AddHouseDeviceUpdateLambda(request, deviceMac))
}
