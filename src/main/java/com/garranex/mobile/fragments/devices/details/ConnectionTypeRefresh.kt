/*
 * Reports how the current device's house telemetry request was routed, writing the answer into the
 * connection_type label. The telemetry refresh runs on the IO dispatcher, and the response is then
 * handled on the main thread. The destination picks the local or remote text, and only those two
 * cases call refresh. The telemetry entries are then checked for this device, and a stale one
 * replaces that text with offline. Any exception is swallowed, so the label keeps its previous
 * text.
 */
package com.garranex.mobile.fragments.devices.details

import android.widget.TextView
import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.network.models.HouseRequestRouterContextDestination
import com.garranex.mobile.core.providers.extensions.DateTime
import com.garranex.mobile.fragments.devices.DeviceData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DeviceDetailsFragment.connectionTypeRefresh(deviceData: DeviceData, refresh: () -> Unit) {
    withContext(Dispatchers.IO) {
        try {
            // Both !! lookups need the view models already populated; a null throws into the empty
            // catch and nothing is shown.
            val house = stateViewModel.currentHouse.value!!
            val device = devicesViewModel.currentDevice!!.device

            logger.debug("Connection type lookup...")
            val resp = GarraNexClient.houseStatusService.refreshHouseTelemetry(
                house, device, deviceData.zone.devices, true
            )

            logger.debug("Connection response: ${resp}")
            withContext(Dispatchers.Main) {
                // Any other destination leaves the label unchanged and skips refresh, but the
                // offline check below still runs.
                when (resp.destination) {
                    HouseRequestRouterContextDestination.Local -> {
                        view!!.findViewById<TextView>(R.id.connection_type).text =
                            getString(R.string.device_connection_type_local)

                        refresh()
                    }

                    HouseRequestRouterContextDestination.Remote -> {
                        view!!.findViewById<TextView>(R.id.connection_type).text =
                            getString(R.string.device_connection_type_remote)

                        refresh()
                    }

                    else -> {}
                }

                // The first stale telemetry entry of this device marks it offline
                resp.response?.forEach {
                    if (it.serialNumber == device.deviceIdentifier) {
                        if (DateTime.isExpired(it.timestamp, telemetryExpiration)) {
                            // This overwrites the local or remote text set above, after refresh
                            // has already been called for it.
                            view!!.findViewById<TextView>(R.id.connection_type).text =
                                getString(R.string.device_connection_type_offline)
                            return@withContext
                        }
                    }
                }
            }
        } catch (_: Throwable) {
        }
    }
}
