/*
 * Contract to refresh a house's dependent data after a given modification type.
 */
package com.garranex.mobile.core.api.client.device.control

import com.garranex.mobile.core.api.models.house.HouseModificationRequestType

interface IHouseStructureService
{
    suspend fun refreshDependencies(houseIdentifier: String?, type: HouseModificationRequestType)
}
