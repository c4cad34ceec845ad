/*
 * Serializable summary of one Wi-Fi scan hit, holding its SSID, signal level and whether it is
 * secured, built from an Android ScanResult by the companion's create.
 */
package com.garranex.mobile.core.providers.common.network.models

import android.net.wifi.ScanResult
import kotlinx.serialization.Serializable

@Serializable public data class LocalNetworkScanResult(
    val ssid: String,
    val signalStrength: Int,
    val isProtected: Boolean) {
    companion object Init
    {
        // Matching is by substring, so "WPA" alone also matches WPA2 and WPA-EAP capability
        // strings.
        private val securityModes = listOf("WEP", "WPA", "WPA2", "WPA-EAP", "IEEE8021X");
        public fun create(scan: ScanResult): LocalNetworkScanResult
        {
            // A network counts as protected when its capabilities mention any known security mode
            return LocalNetworkScanResult(
                scan.SSID,
                scan.level,
                securityModes.any { scan.capabilities.contains(it) });
        }
    }
}
