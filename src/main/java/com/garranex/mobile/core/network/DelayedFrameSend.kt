package com.garranex.mobile.core.network

import android.net.Network
import com.garranex.mobile.core.network.frames.FrameContext
import kotlinx.coroutines.delay

/**
 * A wrapper for service so that it can use stored fields.
 * */
private class DelayedFrameSend(
    private val service: HouseNetworkService,
    private val context: FrameContext,
    private val json: String,
    private val network: Network
) {

    /**
     * Sends an delayed signal, this is done so that between
     * sending a broadcast and opening a socket receive we can
     * wait a bit so that the device will have time to send response.
     *
     * If the packet was not able to send, it will be silently ignored.
     * */
    suspend fun run() {
        // Wait for given time
        delay(100L)
        // Send frame
        val json = json.toByteArray()
        // Sent only after a 100 ms pause; a false result is just logged below, so the caller never
        // learns the frame was not sent.
        val success = service.sendFrame(context, json, network)

        // Inform
        if (!success) {
            service.logger.debug("[id:${context.identifier}] Broadcasting packet, failed cannot send frame")
        }
    }
}
