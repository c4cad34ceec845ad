package com.garranex.mobile.core.api.client.device.control

import android.content.Context

import com.garranex.mobile.R
import com.garranex.mobile.core.network.models.HouseRequestRouterContextDestination
import com.garranex.mobile.view.components.common.services.ToastService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Switches to Main because toasts must be shown on the UI thread. The success flag is returned
 * unchanged.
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
            // A successful result whose destination is neither Local nor Remote shows no toast.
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
