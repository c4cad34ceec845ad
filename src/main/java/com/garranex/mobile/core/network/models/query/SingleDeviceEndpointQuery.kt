/*
 * Narrows the endpoint query to exactly one device, passed to the parent as a one-item list, and
 * builds it from a router context.
 */
package com.garranex.mobile.core.network.models.query

import com.garranex.mobile.core.network.models.HouseRequestRouterContext

data class SingleDeviceEndpointQuery(
    val deviceIdentifier: String,
    private val timeoutSecondsInternal: Int,
    private val retryCountInternal: Int
) : DeviceEndpointQuery(deviceIdentifiers = mutableListOf(deviceIdentifier), timeoutSeconds = timeoutSecondsInternal, retryCount = retryCountInternal) {

    val id: String get() {
        // The list is always built from the constructor's identifier, so it is non-null and
        // first() returns that identifier.
        return deviceIdentifiers!!.first()
    }

    companion object Init {
        fun <TResponse> forDevice(context: HouseRequestRouterContext<TResponse>): SingleDeviceEndpointQuery {
            return SingleDeviceEndpointQuery(
                deviceIdentifier = context.deviceIdentifier,
                timeoutSecondsInternal = context.secondsTimeout,
                retryCountInternal = context.retryCount
            )
        }
    }
}
