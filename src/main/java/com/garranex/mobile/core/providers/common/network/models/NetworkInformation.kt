/*
 * Holds a network's SSID, IP address and DHCP details as mutable fields.
 */
package com.garranex.mobile.core.providers.common.network.models

data class NetworkInformation(
    var ssid: String,
    var ip: String,
    var dhcp: NetworkDhcpInformation
)
