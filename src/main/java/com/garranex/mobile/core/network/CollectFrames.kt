package com.garranex.mobile.core.network

import com.garranex.mobile.core.network.frames.FrameContext
import com.garranex.mobile.core.network.frames.IDeviceFrameResponse
import com.garranex.mobile.core.network.frames.timeout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * A wrapper for service so that we can use its stored fields.
 * */
internal class CollectFrames(
    private val service: HouseNetworkService,
    private val context: FrameContext,
    private val callback: () -> IDeviceFrameResponse?
) {

    /**
     * Starts collecting packets.
     *
     * Collects packets until all expected messages were received
     * or timeout was reached.
     * */
    suspend fun collect(scope: CoroutineScope): MutableList<IDeviceFrameResponse> {
        // Check for cancellation
        scope.ensureActive()

        // Prepare and variables
        val startTime = System.currentTimeMillis()
        val result = mutableListOf<IDeviceFrameResponse>()
        while (true) {
            // Cancel exception
            scope.ensureActive()

            // Receive response and validate it
            val responseResult = runCatching {
                // Exceptions from the callback, such as a receive timeout, are caught so one
                // failed read does not end collection.
                callback()
            }
            // Responses for other frame identifiers are dropped.
            val response =  responseResult
                .getOrNull()
                ?.takeIf { it.id == context.identifier }

            // Log timeout error
            responseResult.exceptionOrNull()?.let {
                service.logger.debug("[id:${context.identifier}] Packet received timeout, ignoring - ${it.message}")
            }

            // If response was present, check if we already had it from that device so we add it
            if (response != null && result.none { it.deviceIdentifier.equals(response.deviceIdentifier, true) }) {
                // Add to list and see if we need to still wait
                result.add(response)
                // Only checked when a new device answered; repeats from a known device, compared
                // case-insensitively, never end the loop.
                val allReceived = FrameContext.Tools.allMessageReceived(context, response)

                // Leave if all expected messages were received
                if (allReceived) {
                    service.logger.debug("[id:${context.identifier}] Expected packet count reached, leaving")
                    break
                }
            }

            // Break if timeout
            val now = System.currentTimeMillis()
            val timeout = context.timeout()
            // Checked only after each receive, so a blocking callback can overrun the timeout by
            // one receive.
            if (now - startTime > timeout) {
                break
            }
        }
        // Empty when no matching response arrived before the timeout.
        return result
    }
}
