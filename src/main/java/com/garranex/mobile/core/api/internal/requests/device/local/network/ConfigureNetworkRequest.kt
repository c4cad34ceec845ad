/*
 * Serializable local request that carries network credentials for the device named by serial: an
 * SSID and a password that may be null.
 */
package com.garranex.mobile.core.api.internal.requests.device.local.network

import com.garranex.mobile.core.api.internal.requests.device.local.ILocalRequest
import com.garranex.mobile.core.api.internal.requests.device.local.LocalRequestType
import kotlinx.serialization.Serializable

@Serializable
class ConfigureNetworkRequest(
    override val serial: String,
    val ssid: String,
    val password: String?,
    override val timestamp: Long,
    override val actionId: Int = LocalRequestType.ConfigureNetwork.value,
) : ILocalRequest
