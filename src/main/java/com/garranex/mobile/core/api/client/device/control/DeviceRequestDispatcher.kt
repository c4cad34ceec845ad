/*
 * Sends device commands through an IRequestRouter on the IO dispatcher and reduces each outcome to
 * a DispatchResult. Callers pass a lambda that builds the HouseRequestRouterContext, so the
 * context is only created inside the IO block. The list overload starts one coroutine per device
 * and merges their results. handleDeviceCommand then switches to Main, shows a toast for the
 * result and returns the success flag.
 */
package com.garranex.mobile.core.api.client.device.control

import android.content.Context

import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import com.garranex.mobile.core.network.interfaces.IRequestRouter
import com.garranex.mobile.core.network.models.HouseRequestRouterContext
import com.garranex.mobile.core.network.models.HouseRequestRouterContextDestination
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.view.components.common.services.ToastService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class DeviceRequestDispatcher(
    private val logger: ILogger,
    private val requestRouter: IRequestRouter
) {

    /**
     * Typed overload: the request type can change how the context is routed before it is sent.
     */
    suspend fun call(type: HouseModificationRequestType, job: String, device: HouseDeviceModel, request: () -> HouseRequestRouterContext<Boolean>): DispatchResult
    {
        return withContext(Dispatchers.IO) {

            val context = request.invoke()
            // A detach is routed with justCallOnce set, overriding whatever the lambda set.
            if (type == HouseModificationRequestType.DetachHouseZoneDevice) {
                context.justCallOnce = true
            }

            logger.debug("Device(${device.deviceIdentifier}) [$job] from [$type] - once: ${context.justCallOnce},...")

            val response = requestRouter.call(context)
            // The call counts as a success only when the router reports success and the Boolean
            // payload is true. Because of &&, the payload is read only after a successful
            // response.
            val success =response.isSuccessful() && response.response!!
            logger.debug("Device(${device.deviceIdentifier}) [$job] from [$type], done - success: $success.")

            DispatchResult(
                success = success,
                destination = response.destination
            )
        }
    }
    /**
     * Same as the typed overload, but the context goes to the router exactly as the lambda built
     * it.
     */
    suspend fun call(job: String, device: HouseDeviceModel, request: () -> HouseRequestRouterContext<Boolean>): DispatchResult
    {
        return withContext(Dispatchers.IO) {

            logger.debug("Device(${device.deviceIdentifier}) $job,...")

            val response = requestRouter.call(request.invoke())
            val success =response.isSuccessful() && response.response!!
            logger.debug("Device(${device.deviceIdentifier}) $job, done - success: $success.")

            DispatchResult(
                success = success,
                destination = response.destination
            )
        }
    }

    /**
     * Fans out one router call per device and waits for all of them. On an empty list, awaitAll
     * returns no responses, so success is true and the destination stays Local.
     */
    suspend fun call(job: String, devices: List<HouseDeviceModel>, request: (device: HouseDeviceModel) -> HouseRequestRouterContext<Boolean>): DispatchResult
    {
        // These defaults are what the caller gets if any call throws, since the catch only logs.
        val result = DispatchResult(
            success = false,
            destination = HouseRequestRouterContextDestination.Local
        )

        try
        {
            coroutineScope {
                withContext(Dispatchers.IO) {

                    logger.debug("Devices $job, Call all...")
                    // The async calls run at the same time, and each builds its own context from
                    // its device.
                    val jobs = devices.map { device ->
                        async {
                            logger.debug("Device(${device.deviceIdentifier}) $job...")
                            return@async requestRouter.call(request.invoke(device))
                        }
                    }

                    logger.debug("Devices $job, awaiting...")
                    val responses = jobs.awaitAll()
                    // Unlike the single-device overloads, only isSuccessful is checked here; the
                    // Boolean payload is ignored.
                    result.success = responses.all { e -> e.isSuccessful() }
                    logger.debug("Devices $job, awaiting done, success: ${result.success}...")

                    // One remote response is enough to make the whole batch Remote. For example,
                    // with three successful responses where one is Remote, the result is success
                    // true with destination Remote.
                    if (responses.any { r -> r.destination == HouseRequestRouterContextDestination.Remote })
                    {
                        result.destination = HouseRequestRouterContextDestination.Remote
                    }
                }
            }
        }
        catch (t: Throwable)
        {
            logger.error("Devices $job, failed", t)
        }
        return result
    }
}

/**
 * Switches to Main because it shows toasts. A failure shows one message and a success shows a
 * Local or a Remote message. The returned value is the unchanged success flag.
 */
suspend fun DispatchResult.handleDeviceCommand(context: Context): Boolean =
    withContext(Dispatchers.Main)
    {
        if (!success)
        {
            ToastService.toast(context, context.getString(R.string.device_command_send_failure))
        }
        else
        {
            if (destination == HouseRequestRouterContextDestination.Local)
            {
                ToastService.toast(context, context.getString(R.string.device_command_send_to_device))
            }
            if (destination == HouseRequestRouterContextDestination.Remote)
            {
                ToastService.toast(context, context.getString(R.string.device_command_send_to_server))
            }
        }

        return@withContext success
    }
