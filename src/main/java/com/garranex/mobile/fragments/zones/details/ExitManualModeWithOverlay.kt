/*
 * Runs the manual-mode exit and refresh through onCallback with the fragment's progress overlay.
 */
package com.garranex.mobile.fragments.zones.details

import com.garranex.mobile.view.components.common.onCallback

internal class ExitManualModeWithOverlay(private val fragment: ZoneDetailsItemFragment) {
    suspend fun run() {
        onCallback(fragment.progressOverlay) { ExitManualModeAndRefresh(fragment).run() }
    }
}
