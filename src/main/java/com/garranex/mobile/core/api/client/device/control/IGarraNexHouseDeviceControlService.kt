/*
 * Device control split into common and temperature services, plus a check of whether a device
 * identifier is registered.
 */
package com.garranex.mobile.core.api.client.device.control

import com.garranex.mobile.core.api.client.device.control.common.IGarraNexHouseDeviceCommonControlService
import com.garranex.mobile.core.api.client.device.control.temperature.IGarraNexHouseDeviceTemperatureControlService

interface IGarraNexHouseDeviceControlService
{
    val common: IGarraNexHouseDeviceCommonControlService
    val temperature: IGarraNexHouseDeviceTemperatureControlService
    suspend fun isRegister(deviceIdentifier: String): Boolean
}
