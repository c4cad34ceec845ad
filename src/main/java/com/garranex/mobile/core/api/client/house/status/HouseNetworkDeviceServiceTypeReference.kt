/*
 * A Kodein type token that captures IHouseNetworkDeviceService as a runtime type for dependency
 * lookups.
 */
package com.garranex.mobile.core.api.client.house.status

import com.garranex.mobile.core.network.interfaces.IHouseNetworkDeviceService
import org.kodein.di.TypeReference

private class HouseNetworkDeviceServiceTypeReference: TypeReference<IHouseNetworkDeviceService>()
