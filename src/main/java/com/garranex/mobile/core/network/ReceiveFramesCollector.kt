/*
 * Polls a receive callback until the frame context's timeout passes or allMessageReceived reports
 * completion, keeping only frames whose id equals the context identifier and at most one per
 * device identifier, compared ignoring case.
 */
package com.garranex.mobile.core.network

import com.garranex.mobile.core.network.frames.FrameContext
import com.garranex.mobile.core.network.frames.IDeviceFrameResponse
import com.garranex.mobile.core.network.frames.timeout
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun HouseNetworkService.collectFrames(
    context: FrameContext,
    callback: () -> IDeviceFrameResponse?
): MutableList<IDeviceFrameResponse> {
    currentCoroutineContext().ensureActive()
    return try {
        coroutineScope {
            ensureActive()
            val startTime = System.currentTimeMillis()
            val response = mutableListOf<IDeviceFrameResponse>()
            do {
                ensureActive()
                // A throwing callback, such as a socket receive timing out, counts as no frame, so
                // polling continues until the deadline.
                val next = try {
                    callback()?.let {
                        if (it.id == context.identifier) {
                            it
                        } else {
                            null
                        }
                    }
                } catch (err: Throwable) {
                    this@collectFrames.logger.debug(
                        "[id:${context.identifier}] Packet received timeout, ignoring - ${err.message}"
                    )
                    null
                }
                if (next != null) {
                    // keep only one response per device
                    if (response.none { it.deviceIdentifier.equals(next.deviceIdentifier, true) }) {
                        response.add(next)
                        // Checked only when a new device is added, so duplicate frames never end
                        // the loop early.
                        if (FrameContext.Tools.allMessageReceived(context, next)) {
                            this@collectFrames.logger.debug(
                                "[id:${context.identifier}] Expected packet count reached, leaving"
                            )
                            break
                        }
                    }
                }
            } while (System.currentTimeMillis() - startTime <= context.timeout())
            response
        }
    } catch (err: Throwable) {
        this.logger.debug(
            "[id:${context.identifier}] Packet received error: ${err.message}"
        )
        // Frames gathered before the failure are dropped.
        mutableListOf()
    }
}
