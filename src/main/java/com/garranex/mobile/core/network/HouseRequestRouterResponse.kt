/*
 * Pairs a nullable response with its routing destination; a result counts as successful exactly
 * when the response is non-null.
 */
package com.garranex.mobile.core.network

import com.garranex.mobile.core.network.models.HouseRequestRouterContextDestination

data class HouseRequestRouterResponse<TResponse>(
    var response: TResponse?,
    val destination: HouseRequestRouterContextDestination
) {
    fun isSuccessful(): Boolean {
        return this.response != null
    }
}
