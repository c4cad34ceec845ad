/*
 * Asks on the IO dispatcher whether the device has pending commands, then on the main thread sets
 * awaiting_commands_info to the "yes" string.
 */
package com.garranex.mobile.fragments.devices.details

import android.widget.TextView
import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.fragments.devices.DeviceData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DeviceDetailsFragment.pendingCommandsRefresh(deviceData: DeviceData) {
    try {
        withContext(Dispatchers.IO) {
            GarraNexClient.deviceService.control
                .common.hasPendingCommands(deviceData.device)
        }.also {
            withContext(Dispatchers.Main) {
                // A false result leaves the label's existing text untouched, and any failure,
                // including a detached view, is swallowed silently.
                if (it) {
                    view!!.findViewById<TextView>(R.id.awaiting_commands_info).text = getString(R.string.general_yes)
                }
            }
        }
    } catch (_: Throwable) {
    }
}
