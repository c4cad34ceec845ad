/*
 * Refreshes the zones of a house concurrently in the caller's scope, skipping zones whose device
 * list is null or empty, and returns each refresh's Boolean in zone order.
 */
package com.garranex.mobile.core.api.client.house.status

import com.garranex.mobile.core.api.models.house.HouseModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private suspend inline fun CoroutineScope.fetchZoneRefreshes(
    house: HouseModel,
    service: GarraNexHouseStatusService
): List<Boolean> {
    return house.zones
        .filter { t -> !t.devices.isNullOrEmpty() }
        .map { zone ->
            async {
                return@async service.refreshZone(house, zone)
            }
        }.awaitAll()
}
