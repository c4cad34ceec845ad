/*
 * Serializable Wi-Fi credentials that convert into an Android WifiConfiguration for joining a
 * network.
 */
package com.garranex.mobile.core.providers.common.network.models

import android.net.wifi.WifiConfiguration
import kotlinx.serialization.Serializable

@Serializable
public data class LocalNetworkCredentials(var ssid: String, var password: String? = null)
{
    fun toWifiConfiguration(): WifiConfiguration
    {
        val wifiConfiguration = WifiConfiguration();

        // Android expects an ASCII SSID and passphrase wrapped in double quotes, so both values
        // are quoted here.
        wifiConfiguration.SSID = "\"${this.ssid}\"";
        // With a null password, no pre-shared key is set.
        if(this.password != null)
            wifiConfiguration.preSharedKey = "\"${this.password}\"";

        return wifiConfiguration;
    }
}
