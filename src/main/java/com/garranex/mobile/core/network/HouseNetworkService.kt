/*
 * Broadcasts a device-configuration request as a UDP datagram and collects the JSON replies that
 * devices send back to a separate listening socket. getDevicesConfiguration builds the request
 * from the current network information. send then binds a receiving socket and writes its port
 * into the request. It launches the broadcast on a child coroutine while the same block loops
 * receiving datagrams until the timeout passes or the expected replies arrive. A reply is kept
 * only if it parses, carries the context identifier and comes from a device not yet seen. The
 * destination port is read once from app configuration in the companion.
 */
package com.garranex.mobile.core.network

import android.net.Network
import com.garranex.mobile.core.network.frames.FrameContext
import com.garranex.mobile.core.network.frames.IDeviceFrameRequest
import com.garranex.mobile.core.network.frames.IDeviceFrameResponse
import com.garranex.mobile.core.network.frames.messages.DeviceConfigurationRequest
import com.garranex.mobile.core.network.frames.messages.DeviceConfigurationResponse
import com.garranex.mobile.core.network.frames.timeout
import com.garranex.mobile.core.network.frames.toContext
import com.garranex.mobile.core.network.interfaces.IHouseNetworkService
import com.garranex.mobile.core.providers.common.configuration.IConfigurationProvider
import com.garranex.mobile.core.providers.common.configuration.models.ConfigurationOption
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.network.interfaces.INetworkService
import com.garranex.mobile.core.providers.extensions.JsonConvert
import java.net.DatagramPacket
import java.net.DatagramSocket
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.kodein.di.generic.instance

class HouseNetworkService : IHouseNetworkService {
    internal val logger = ServiceProvider.getLogger(HouseNetworkService::class)
    private val networkService: INetworkService by ServiceProvider.fetch.instance()

    override suspend fun getDevicesConfiguration(
        deviceIdentifiers: List<String>?,
        timeoutSeconds: Int,
        network: Network?
    ): List<DeviceConfigurationResponse> {
        // With no information for the given network, an empty list is returned and no socket is
        // opened.
        val information =
            networkService.get(network) ?: return mutableListOf()
        val request = DeviceConfigurationRequest.Init.create(
            information,
            deviceIdentifiers
        )
        return send<DeviceConfigurationRequest, DeviceConfigurationResponse>(
            forSocket(true),
            request,
            timeoutSeconds,
            network
        )
    }

    private suspend inline fun <reified TRequest, reified TResponse> send(
        responseSocket: DatagramSocket,
        request: TRequest,
        timeoutSeconds: Int,
        network: Network?
    ): List<TResponse> where TRequest : IDeviceFrameRequest, TResponse : IDeviceFrameResponse {
        // Responses are expected on the local port of the response socket
        request.channel = responseSocket.localPort
        // The caller's timeout is capped: 30 becomes 10, while 5 stays 5.
        val context = request.toContext(min(timeoutSeconds, maxTimeout))
        val requestJson = JsonConvert.serialize(request)
        return responseSocket.use { socket ->
            withContext(Dispatchers.IO) {
                // The broadcast runs as a child coroutine so receiving starts at once; withContext
                // does not return until this child has finished too.
                launch {
                    sendFrame(context, requestJson.toByteArray(), network)
                }
                logger.debug(
                    "[id:${context.identifier}]" +
                            " Broadcasting packet, await for response with timeout ${context.timeoutSeconds} [s], expected response count: ${context.recipients.size}: $requestJson"
                )
                val result = receiveFrames<TResponse>(socket, context)
                logger.debug("[id:${context.identifier}] Broadcasting packet done found ${result.size}")
                return@withContext result
            }
        }
    }


    /**
     * Returns true once the datagram was handed to a socket and false when no local network
     * information exists; send ignores this result.
     */
    internal suspend fun sendFrame(context: FrameContext, body: ByteArray, network: Network?) =
        coroutineScope {
            ensureActive()
            logger.debug("[id:${context.identifier}] Sending frame...")
            networkService.get(network)?.let {
                val broadcastAddress = it.dhcp.broadcastAddress
                // A separate unbound socket with broadcast enabled does the sending and is closed
                // right after its single datagram.
                forSocket().use { socket ->
                    logger.debug("[id:${context.identifier}] Sending frame to ${broadcastAddress}.")
                    socket.send(
                        DatagramPacket(
                            body,
                            body.size,
                            broadcastAddress,
                            deviceBroadcastPort
                        )
                    )
                    logger.debug("[id:${context.identifier}] Sending frame to ${broadcastAddress}, completed.")
                }
                return@coroutineScope true
            }
            logger.debug("[id:${context.identifier}] Sending frame, failed local network not found.")
            return@coroutineScope false
        }

    private suspend inline fun <reified TResponse> receiveFrames(
        socket: DatagramSocket,
        context: FrameContext
    ): List<TResponse> where TResponse : IDeviceFrameResponse = socket.use {
        // The same timeout() value serves as the socket read timeout, which is in milliseconds,
        // and as the elapsed-millisecond bound of the wait loop.
        socket.soTimeout = context.timeout()
        // Blocks until a single datagram arrives or the socket timeout elapses
        val callback = {
            val buffer = ByteArray(socket.receiveBufferSize)
            val packet = DatagramPacket(buffer, buffer.size)
            socket.receive(packet)
            parseResponseFrame<TResponse>(context, String(packet.data, packet.offset, packet.length))
        }
        return@use coroutineScope {
            ensureActive()
            try {
                // Any throwable escaping the wait, including the cancellation raised by
                // ensureActive, is logged and replaced by an empty list, dropping replies already
                // gathered.
                awaitForFrames(context, callback)
            } catch (ex: Throwable) {
                logger.debug("[id:${context.identifier}] Packet received error: ${ex.message}")
                mutableListOf()
            }
        }
    }

    private suspend inline fun <reified TResponse> awaitForFrames(
        context: FrameContext,
        noinline callback: () -> TResponse?
    ): List<TResponse> where TResponse : IDeviceFrameResponse = coroutineScope {
        ensureActive()
        // The loop runs at least once, and each pass may block for a full socket timeout. With a
        // 10000 ms timeout, a receive that begins at 9990 ms can keep the call running until about
        // 19990 ms.
        val startTime = System.currentTimeMillis()
        return@coroutineScope mutableListOf<TResponse>().let { list ->
            do {
                ensureActive()
                awaitForFrame(context, callback)?.let { response ->
                    // Only the first response of each device is kept
                    if (!list.any { t ->
                            t.deviceIdentifier.equals(
                                response.deviceIdentifier,
                                ignoreCase = true
                            )
                        }) {
                        list.add(response)
                        // Only a newly added, non-duplicate response can end the wait early, once
                        // FrameContext.allMessageReceived accepts it.
                        if (FrameContext.allMessageReceived(context, response)) {
                            logger.debug("[id:${context.identifier}] Expected packet count reached, leaving")
                            return@coroutineScope list
                        }
                    }
                }
            } while (System.currentTimeMillis() - startTime <= context.timeout())
            list
        }
    }

    private inline fun <TResponse : IDeviceFrameResponse> awaitForFrame(
        context: FrameContext,
        callback: () -> TResponse?
    ): TResponse? {
        try {
            val frame = callback()
            // An unparseable datagram (null frame) or a reply whose id differs from the context
            // identifier, such as one answering another broadcast, yields null.
            if (frame?.id == context.identifier) {
                return frame
            }
        } catch (ex: Throwable) {
            // Socket read timeouts and other receive errors end up here, so the loop goes on to
            // recheck the elapsed time.
            logger.debug("[id:${context.identifier}] Packet received timeout, ignoring - ${ex.message}")
        }
        return null
    }

    private fun forSocket(receiver: Boolean = false) =
        (if (receiver) DatagramSocket(0) else DatagramSocket(null)).apply {
            broadcast = true
        }

    private inline fun <reified TResponse : IDeviceFrameResponse> parseResponseFrame(
        context: FrameContext,
        response: String
    ): TResponse? {
        return try {
            // Any deserialization failure maps to null, so malformed datagrams are skipped rather
            // than ending the wait.
            JsonConvert.deserializeStorage<TResponse>(response)
        } catch (ex: Throwable) {
            null
        }
    }

    companion object Constants {
        /**
         * Upper bound, in seconds, on the timeout that callers may request.
         */
        const val maxTimeout = 10

        private val configurationProvider: IConfigurationProvider by ServiceProvider.fetch.instance()
        /**
         * Evaluated once when the companion initializes; a configuration value that is not numeric
         * throws NumberFormatException at that point.
         */
        val deviceBroadcastPort: Int =
            configurationProvider.getConfiguration(ConfigurationOption.APP_DEVICE_BROADCAST_PORT.name).toString()
                .toInt()
    }
}
