package com.garranex.mobile.core.network

import com.garranex.mobile.core.network.frames.FrameContext
import com.garranex.mobile.core.network.frames.IDeviceFrameResponse
import com.garranex.mobile.core.network.frames.messages.DeviceConfigurationResponse
import com.garranex.mobile.core.providers.extensions.JsonConvert
import java.net.DatagramPacket
import java.net.DatagramSocket

/**
 * A wrapper for a service so that it can use open fields.
 * */
private class ReceivePacket(
    private val socket: DatagramSocket,
    private val service: HouseNetworkService,
    private val context: FrameContext
) : () -> IDeviceFrameResponse? {

    /**
     * Tries to receive a packet.
     * If the packet cannot be decoded, the exception will be handled and the result is null.
     * */
    override fun invoke(): IDeviceFrameResponse? {
        // Create absolute buffer and receive
        val length = 1024
        // Datagrams longer than 1024 bytes are truncated by receive.
        val buffer = ByteArray(length)
        val packet = DatagramPacket(buffer, buffer.size)
        // Blocks until a packet arrives; any socket timeout or error is thrown to the caller, not
        // caught here.
        socket.receive(packet)

        // Unpack and print received packet, stripping control characters such as the unused zero bytes
        val packetDataRaw = String(packet.data, Charsets.UTF_8)
        // The whole buffer is decoded, so unused trailing zero bytes must be trimmed before
        // parsing.
        val packetData = packetDataRaw.trim { it <= ' ' }
        service.logger.debug("[id:${context.identifier}] Found packet: '$packetData'")

        // Try to decode device response
        return try {
            JsonConvert.deserializeStorage<DeviceConfigurationResponse>(packetData)
        } catch (ex: Throwable) { // Ignore exception
            null
        }
    }
}
