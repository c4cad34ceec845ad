/*
 * Groups device access into two parts: a network service and a control service.
 */
package com.garranex.mobile.core.api.client.device

import com.garranex.mobile.core.api.client.device.control.IGarraNexHouseDeviceControlService
import com.garranex.mobile.core.api.client.device.network.IGarraNexHouseDeviceNetworkService

interface IGarraNexHouseDeviceService
{
    val network: IGarraNexHouseDeviceNetworkService
    val control: IGarraNexHouseDeviceControlService
}
