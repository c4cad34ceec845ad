/*
 * Runs a CollectFrames pass in a child coroutine scope and returns its responses, or logs the
 * thrown failure and returns an empty list.
 */
package com.garranex.mobile.core.network

import com.garranex.mobile.core.network.frames.FrameContext
import com.garranex.mobile.core.network.frames.IDeviceFrameResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

private class CollectFramesOrEmpty(
    private val service: HouseNetworkService,
    private val context: FrameContext,
    private val callback: () -> IDeviceFrameResponse?
) {

    suspend fun run(scope: CoroutineScope): MutableList<IDeviceFrameResponse> {
        // This check sits outside runCatching, so cancellation here propagates instead of becoming
        // an empty result.
        scope.ensureActive()
        return runCatching {
            // Receive messages
            coroutineScope {
                // The child scope, not the caller's, is passed to collect for its cancellation
                // checks.
                CollectFrames(service, context, callback).collect(this)
            }
        }.getOrElse {
            service.logger.debug("[id:${context.identifier}] Packet received error: ${it.message}")
            mutableListOf()
        }

    }
}
