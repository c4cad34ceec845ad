/*
 * Reads the device's current wifi connection through a WifiManager and a ConnectivityManager that
 * are fetched from the application context when the class is built. get picks the active network
 * or a given Network. Only when that network is connected wifi does get build a NetworkInformation
 * from the SSID, the dotted IP address and a broadcast address derived from DHCP data.
 * isDeviceOnWifi is a null check on get, while isWifiEnabled and getNetworkSSID query a
 * WifiManager of their own.
 */
package com.garranex.mobile.core.providers.common.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.Network
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.text.format.Formatter
import com.garranex.mobile.App
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.network.models.NetworkDhcpInformation
import com.garranex.mobile.core.providers.common.network.models.NetworkInformation
import java.net.InetAddress

internal class NetworkManagers {
    private val logger: ILogger = ServiceProvider.getLogger(NetworkManagers::class)

    val wifi: WifiManager =
        App.context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    val network: ConnectivityManager =
        App.context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * With no Network the active one is used; the result is null when that network is absent, not
     * wifi, not connected, or when connectionInfo is null.
     */
    fun get(network: Network? = null): NetworkInformation? {
        val activeNetwork =
            if (network == null) {
                this.network.activeNetworkInfo
            } else {
                this.network.getNetworkInfo(network)
            }

        // Only a connected wifi network yields information.
        if (activeNetwork?.type == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnected) {
            return wifi.connectionInfo?.let {
                // The platform reports the SSID wrapped in double quotes; format strips one pair,
                // and only when both ends carry one.
                val ssid = format(it.ssid)
                val ip = Formatter.formatIpAddress(it.ipAddress)
                val dhcp = NetworkDhcpInformation(getBroadcastAddress())

                NetworkInformation(ssid, ip, dhcp)
            }
        }

        return null
    }

    fun isDeviceOnWifi(network: Network? = null): Boolean {
        logger.debug("Checking wifi connection....")

        val isConnected = get(network) != null

        logger.debug("Checking wifi connection is connected: $isConnected")

        return isConnected
    }

    fun isWifiEnabled(): Boolean {
        logger.debug("Checking wifi enabled....")
        val wifiMgr = App.context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiEnabled = wifiMgr.isWifiEnabled

        logger.debug("Checking wifi enabled: $wifiEnabled")

        return wifiEnabled
    }

    fun getNetworkSSID(context: Context?): String {
        logger.debug("Getting network SSID, ....")

        val wifiMgr = context?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo: WifiInfo? = wifiMgr.connectionInfo

        logger.debug("Getting network SSID: ${wifiInfo?.ssid}")

        // The SSID is read only once the supplicant has finished association (COMPLETED); any
        // other state, or no WifiInfo, returns an empty string.
        if (wifiInfo?.supplicantState === SupplicantState.COMPLETED) {
            val ssid: String = wifiInfo!!.ssid
            return ssid.removeSurrounding("\"")
        }
        return ""
    }

    private fun format(ssid: String): String = ssid.removeSurrounding("\"")

    private fun getBroadcastAddress(): InetAddress {
        val dhcp: DhcpInfo = wifi.dhcpInfo

        val ipAddr = (dhcp.ipAddress and dhcp.netmask)
        val broadcast = ipAddr or dhcp.netmask.inv()
        // Convert the integer broadcast to an IP address

        val quads = ByteArray(4)
        // Bytes are taken lowest first, the order the DhcpInfo integers use, so quads[0] holds the
        // first octet, e.g. 192.
        for (k in 0..3) quads[k] = ((broadcast shr k * 8) and 0xFF).toByte()
        return InetAddress.getByAddress(quads)
    }
}
