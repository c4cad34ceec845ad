/*
 * Waits for one datagram on the socket, logs its text and decodes it as a device frame response,
 * matching the callback shape that collectFrames polls.
 */
package com.garranex.mobile.core.network

import com.garranex.mobile.core.network.frames.FrameContext
import com.garranex.mobile.core.network.frames.IDeviceFrameResponse
import com.garranex.mobile.core.providers.extensions.JsonConvert
import java.net.DatagramPacket
import java.net.DatagramSocket

class ReceiveFramesCallback(
    private val socket: DatagramSocket,
    private val service: HouseNetworkService,
    private val context: FrameContext
) : () -> IDeviceFrameResponse? {
    override fun invoke(): IDeviceFrameResponse? {
        var buf = ByteArray(1024)
        var packet = DatagramPacket(buf, buf.size)
        // Blocks until a packet arrives; a socket timeout throws out of invoke rather than
        // returning null.
        socket.receive(packet)
        // also strips the zero padding left in the buffer
        var data = String(packet.data).trim { it <= ' ' }
        service.logger.debug("[id:${context.identifier}] Found packet: '$data'")
        // Text that fails to deserialize returns null.
        return try {
            return JsonConvert.deserializeStorage<IDeviceFrameResponse>(data)
        } catch (err: Throwable) {
            null
        }
    }
}
