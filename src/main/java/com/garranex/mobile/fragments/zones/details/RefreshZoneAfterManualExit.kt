/*
 * Reloads the zone by passing the fragment's current item to refresh.
 */
package com.garranex.mobile.fragments.zones.details

internal class RefreshZoneAfterManualExit(private val fragment: ZoneDetailsItemFragment) {
    suspend fun run() {
        fragment.refresh(fragment.item)
    }
}
