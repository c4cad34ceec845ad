/*
 * Reads a single UDP packet into a 1024-byte buffer, logs it with the context identifier and
 * deserializes it into a device frame response for a polling collector.
 */
package com.garranex.mobile.core.network

import com.garranex.mobile.core.network.frames.FrameContext
import com.garranex.mobile.core.network.frames.IDeviceFrameResponse
import com.garranex.mobile.core.providers.extensions.JsonConvert
import java.net.DatagramPacket
import java.net.DatagramSocket

class SendReceiveFramesCallback(
    private val socket: DatagramSocket,
    private val service: HouseNetworkService,
    private val context: FrameContext
) : () -> IDeviceFrameResponse? {
    override fun invoke(): IDeviceFrameResponse? {
        // Longer datagrams are cut to 1024 bytes, which can make parsing fail and yield null.
        var buf = ByteArray(1024)
        var packet = DatagramPacket(buf, buf.size)
        socket.receive(packet)
        // also strips the zero padding left in the buffer
        var data = String(packet.data).trim { it <= ' ' }
        service.logger.debug("[id:${context.identifier}] Found packet: '$data'")
        // Parse failures give null, while receive errors above propagate.
        return try {
            return JsonConvert.deserializeStorage<IDeviceFrameResponse>(data)
        } catch (err: Throwable) {
            null
        }
    }
}
