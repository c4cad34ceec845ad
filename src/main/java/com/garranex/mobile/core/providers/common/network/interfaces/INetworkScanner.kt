/*
 * Declares a suspending scan that takes a timeout in seconds and returns the local networks it
 * found.
 */
package com.garranex.mobile.core.providers.common.network.interfaces

import com.garranex.mobile.core.providers.common.network.models.LocalNetworkScanResult

interface INetworkScanner
{
    suspend fun scan(timeoutSeconds: Int) : List<LocalNetworkScanResult>
}
