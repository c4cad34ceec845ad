/*
 * Wraps a broadcast address as a network's DHCP information, held in a mutable field.
 */
package com.garranex.mobile.core.providers.common.network.models

import java.net.InetAddress

data class NetworkDhcpInformation(var broadcastAddress: InetAddress)
