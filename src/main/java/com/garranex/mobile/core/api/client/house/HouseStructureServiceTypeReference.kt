/*
 * Kodein TypeReference capturing IHouseStructureService as a type token for dependency lookup.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.api.client.device.control.IHouseStructureService
import org.kodein.di.TypeReference

class HouseStructureServiceTypeReference : TypeReference<IHouseStructureService>()
