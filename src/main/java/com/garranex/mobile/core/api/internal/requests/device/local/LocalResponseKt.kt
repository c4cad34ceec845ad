/*
 * Extension checks that turn a failed or misrouted local response into an exception. throwOnFail
 * rejects any code other than None. throwOnInvalidEndpointResponse compares the attached request's
 * serial with the telemetry's serial number. On a mismatch it deletes the stored endpoint for that
 * serial and then throws InvalidDeviceEndpoint.
 */
package com.garranex.mobile.core.api.internal.requests.device.local

import com.garranex.mobile.core.api.internal.requests.device.local.measurments.DeviceTelemetryFetchCommand
import com.garranex.mobile.core.api.models.telemetry.DeviceTelemetry
import com.garranex.mobile.core.network.interfaces.IHouseNetworkDeviceServiceStore
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger

import org.kodein.di.generic.instance

@Suppress("unused")
internal fun LocalResponse.throwOnFail() {
    if (errorCode != LocalResponseCode.None)
        throw Exception("Response dose not indicate success")
}

internal suspend fun LocalResponse.throwOnInvalidEndpointResponse(logger: ILogger, telemetry: DeviceTelemetry) {
    val request = this.request
    logger.debug("[Device:${telemetry.serialNumber}] Checking serial number...")
    // The check is skipped when no request is attached or when the request uses the Init fetch
    // action id.
    if (request != null && request.actionId != DeviceTelemetryFetchCommand.Init.fetchActionId) {
        logger.debug("[Device:${request.serial}] Checking...")

        // Case is ignored, so "ab12" matches "AB12".
        if (!request.serial.equals(telemetry.serialNumber, true)) {

            logger.debug("[Device:${request.serial}] Checking serial number, response is not from desire device, delete endpoint...")
            val deviceNetworkStore by ServiceProvider.fetch.instance<IHouseNetworkDeviceServiceStore>()
            // The endpoint is deleted before the throw, so it is removed even though the caller
            // gets an exception.
            deviceNetworkStore.delete(request.serial)

            throw InvalidDeviceEndpoint("[Device:${request.serial}] Telemetry dose not indicate success, it looks like it is coming from wrong device")
        }
    }

    logger.debug("[Device:${telemetry.serialNumber}] Checking serial number, success.")
}
