/*
 * Asks the zones service to leave manual mode for the fragment's zone and clears the local flag.
 * It then refreshes on the main thread, or shows the failure message there.
 */
package com.garranex.mobile.fragments.zones.details

import com.garranex.mobile.core.api.GarraNexClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ExitManualModeAndRefresh(private val fragment: ZoneDetailsItemFragment) {
    suspend fun run() {
        // Any failure, including one during the refresh, shows the error message
        kotlin.runCatching {
            GarraNexClient.zonesService.exitManualMode(fragment.currentContext, fragment.item.name)
            // The flag is cleared only when telemetry exists; null telemetry skips this step.
            fragment.item.telemetry?.apply { anyDeviceIsManualMode = false }
            withContext(Dispatchers.Main) { RefreshZoneAfterManualExit(fragment).run() }
        }.onFailure {
            withContext(Dispatchers.Main) { ShowManualExitFailure(fragment).run() }
        }
    }
}
