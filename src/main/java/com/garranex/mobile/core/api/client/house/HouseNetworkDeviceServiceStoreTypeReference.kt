/*
 * Captures IHouseNetworkDeviceServiceStore as a Kodein TypeReference, keeping its generic type for
 * dependency lookup.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.network.interfaces.IHouseNetworkDeviceServiceStore
import org.kodein.di.TypeReference

internal class HouseNetworkDeviceServiceStoreTypeReference : TypeReference<IHouseNetworkDeviceServiceStore>()
