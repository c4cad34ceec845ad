/*
 * Shows the fragment's result message, passing false for both arguments.
 */
package com.garranex.mobile.fragments.zones.details

internal class ShowManualExitFailure(private val fragment: ZoneDetailsItemFragment) {
    suspend fun run() {
        fragment.showResultMessage(false, false)
    }
}
