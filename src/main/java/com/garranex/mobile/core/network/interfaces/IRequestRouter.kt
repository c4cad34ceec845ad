/*
 * Public contract that runs a HouseRequestRouterContext and wraps its result in
 * HouseRequestRouterResponse, plus a connectivity check for the same context.
 */
package com.garranex.mobile.core.network.interfaces

import android.net.Network
import com.garranex.mobile.core.network.HouseRequestRouterResponse
import com.garranex.mobile.core.network.models.HouseRequestRouterContext
import kotlinx.coroutines.CoroutineExceptionHandler

interface IRequestRouter {
    val defaultExceptionHandler : CoroutineExceptionHandler;

    /**
     * Both opt-out flags default to false, so caching and the network check stay on unless a
     * caller turns them off.
     */
    suspend fun <TResponse> call(
        context: HouseRequestRouterContext<TResponse>,
        withoutCaching: Boolean = false,
        withoutNetworkCheck: Boolean = false,
        network : Network? = null,
    ) : HouseRequestRouterResponse<TResponse>;

    suspend fun <TResponse> isConnected(
        context: HouseRequestRouterContext<TResponse>,
        network : Network? = null,
    ): Boolean;
}
