/*
 * Sends a local request to a device over a TCP socket and returns the parsed reply. send checks
 * Wi-Fi unless told to skip, posts a started message, then tries the request once per timeout in
 * list order and stops at the first success. A finished message follows whatever the outcome.
 * Failure on the last timeout, or a missing route to the host, invokes the error callback and
 * rethrows; a reply carrying the send error code also ends in an exception.
 */
package com.garranex.mobile.core.providers.connection.clients

import com.garranex.mobile.core.api.internal.requests.device.local.ILocalRequest
import com.garranex.mobile.core.api.internal.requests.device.local.LocalResponse
import com.garranex.mobile.core.api.internal.requests.device.local.LocalResponseCode
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.messagebus.IMessageBus
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestFinishedMessage
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestStartedMessage
import com.garranex.mobile.core.providers.common.network.NetworkManagers
import com.garranex.mobile.core.providers.connection.DeviceClientConfiguration
import com.garranex.mobile.core.providers.extensions.JsonConvert
import com.garranex.mobile.core.providers.http.interceptors.ResponseInterceptor

import java.net.NoRouteToHostException
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.Scanner

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

import org.kodein.di.generic.instance

internal class DeviceClient(private val configuration: DeviceClientConfiguration): IDeviceClient {

    internal val logger = ServiceProvider.getLogger(DeviceClient::class)
    private val bus: IMessageBus by ServiceProvider.fetch.instance()

    /**
     * The response starts as this code; if the timeout list is empty, no attempt runs and the
     * check after the loop throws.
     */
    private val sendErrorCode: LocalResponseCode = LocalResponseCode.InvalidDevice
    /**
     * Timeouts in milliseconds, one attempt each: by default 500, then 1000, then 3000.
     */
    private var timeouts: MutableList<Int> = mutableListOf(500, 1000, 3000)
    private val networkManagers: NetworkManagers  by ServiceProvider.fetch.instance()



    /**
     * The given list is stored as is. An empty list means no attempt and an exception without the
     * error callback.
     */
    fun overideTimeoutsRange(range: MutableList<Int>) {
        this.timeouts = range
    }

    override suspend fun send(request: ILocalRequest): LocalResponse {

        // A new socket is opened for each attempt and closed by use when it ends.
        class TcpClient(private val configuration: DeviceClientConfiguration) {

            private val encoding = StandardCharsets.UTF_8

            fun send(request: ILocalRequest, timeout: Int) : LocalResponse {
                val socket = (Socket(configuration.endpoint, configuration.port)).apply {
                    // Bounds each blocking read on this socket to the attempt's timeout.
                    soTimeout = timeout
                    receiveBufferSize = 1500
                }.use { socket ->
                    val `in` = Scanner(socket.getInputStream()).useDelimiter("\\A")
                    val str = JsonConvert.serialize(request)

                    logger.debug("[${configuration.endpoint}] Sending request (timeout: ${timeout} [ms])...\n'${str}'")

                    socket.getOutputStream().write(str.toByteArray(encoding))

                    //Read data
                    var response = ""
                    while (`in`.hasNext()) response += `in`.next()

                    logger.debug("[${configuration.endpoint}] Sending request (timeout: ${timeout} [ms]), response\n'${response}'")

                    val ret = JsonConvert.deserialize<LocalResponse>(response)
                    // Attaches the original request so callers can match the reply to it.
                    ret.request = request
                    ret
                }

                // Holds the result of the use block, the parsed response; the socket is already
                // closed here.
                return socket
            }
        }

        // This runs before the started message, so a failed Wi-Fi check posts neither started nor
        // finished.
        if(!configuration.ignoreWifiCheck && !this.networkManagers.isDeviceOnWifi()) {
            this.throwError("[${configuration.endpoint}] Failed to send request, wifi not connected")
        }

        bus.post(AsyncRequestStartedMessage())

        val response = try { coroutineScope {

            var response: LocalResponse = LocalResponse(this@DeviceClient.sendErrorCode, null)

            // Retry with each configured timeout until one attempt succeeds
            for (n in this@DeviceClient.timeouts) {
                try {
                    // Throws if the calling coroutine was cancelled; that exception goes through
                    // the same catch as a failed attempt.
                    ensureActive()
                    response = TcpClient(this@DeviceClient.configuration).send(request, n)
                    break;
                }catch(th: Throwable) {
                    logger.debug("[${configuration.endpoint}] Trying to send request, failed:${th}.")

                    // The value is compared, not the position. With [500, 500] the first failure
                    // already counts as the last, and no-route errors skip further retries.
                    if(n == this@DeviceClient.timeouts.last() || th is NoRouteToHostException) {
                        logger.debug("[${configuration.endpoint}] Failed to send request")
                        this@DeviceClient.configuration.errorCallback.invoke(ResponseInterceptor.ResponseErrorModel(mutableListOf(th.message!!), null, false))
                        throw th
                    }
                }
            }

            response
        } } finally {
            // Posted on success and on any exception, so every started message gets its pair.
            bus.post(AsyncRequestFinishedMessage())
        }

        logger.debug("[${configuration.endpoint}] Trying to send request, finished with:${response.errorCode}.")

        // Reached when no attempt ran or the device itself replied with this code.
        if(response.errorCode == sendErrorCode) {
            throw Exception("[${configuration.endpoint}] Trying to send request, failed")
        }

        return response
    }

    /**
     * Logs, reports to the callback and throws; it never returns normally.
     */
    private fun throwError(message: String) {
        this.logger.debug(message)
        this.configuration.errorCallback.invoke(ResponseInterceptor.ResponseErrorModel(mutableListOf(message), null, false))
        throw Exception(message)
    }
}
