/*
 * Fetches device configurations for several groups of device identifiers at once, starting one
 * coroutine per group in the caller's scope and returning results in group order.
 */
package com.garranex.mobile.core.api.client.house.status

import com.garranex.mobile.core.network.models.query.DeviceEndpointQuery
import com.garranex.mobile.core.providers.common.storage.models.DeviceConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend inline fun CoroutineScope.fetchDeviceEndpoints(
    devices: List<List<String>>,
    timeoutSeconds: Int,
    service: GarraNexHouseStatusService
): List<Map<String, DeviceConfiguration>> {
    // Each inner list becomes one query, and an empty outer list gives an empty result.
    val jobs = devices.map {
        async {
            // No query is retried.
            val query = DeviceEndpointQuery(
                deviceIdentifiers = it.toMutableList(),
                timeoutSeconds = timeoutSeconds,
                retryCount = 0
            )

            return@async service.deviceNetworkService.getDeviceConfigurations(query)
        }
    }

    // Waits for every query, and fails as soon as any one of them fails.
    return jobs.awaitAll()
}
