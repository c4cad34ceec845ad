/*
 * Kodein TypeReference capturing IHouseNetworksService as a type token for dependency lookup.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.services.house.IHouseNetworksService
import org.kodein.di.TypeReference

class HouseNetworksServiceTypeReference : TypeReference<IHouseNetworksService>()
