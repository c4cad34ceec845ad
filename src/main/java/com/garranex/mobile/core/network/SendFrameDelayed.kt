/*
 * After a cancellable 100 ms delay, sends the JSON as bytes through sendFrame; a false result is
 * only logged, never thrown.
 */
package com.garranex.mobile.core.network

import android.net.Network
import com.garranex.mobile.core.network.frames.FrameContext
import kotlinx.coroutines.delay

suspend fun HouseNetworkService.sendFrameDelayed(
    context: FrameContext,
    json: String,
    network: Network?
) {
    // wait 100ms
    delay(100)
    val broadcasted = sendFrame(context, json.toByteArray(), network)
    if (!broadcasted) {
        this.logger.debug("[id:${context.identifier}] Broadcasting packet, failed cannot send frame")
    }
}
