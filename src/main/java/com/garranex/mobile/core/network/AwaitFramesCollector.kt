package com.garranex.mobile.core.network

import com.garranex.mobile.core.network.frames.FrameContext
import com.garranex.mobile.core.network.frames.IDeviceFrameResponse
import com.garranex.mobile.core.network.frames.timeout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * Helper class for awaiting packets.
 * */
private class AwaitFramesCollector(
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
            val responseResult = runCatching { callback() }
            // Read failures are caught and logged; responses whose id differs from the frame
            // identifier are discarded.
            val response = responseResult.getOrNull()?.takeIf { it.id == context.identifier }

            // Log timeout error
            responseResult.exceptionOrNull()?.let {
                service.logger.debug("[id:${context.identifier}] Packet received timeout, ignoring - ${it.message}")
            }

            // If response was present, check if we already had it from that device so we add it
            if (response != null && result.none { it.deviceIdentifier.equals(response.deviceIdentifier, true) }) {
                // Add to list and see if we need to still wait
                result.add(response)
                // Runs only for a device not yet in the list; device identifiers match
                // case-insensitively, so repeats never stop the loop.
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
            // The elapsed time is tested after the receive returns, so the wait can exceed the
            // timeout by one blocking receive.
            if (now - startTime > timeout) {
                break
            }
        }
        // May be empty if nothing matched before the timeout.
        return result
    }
}
