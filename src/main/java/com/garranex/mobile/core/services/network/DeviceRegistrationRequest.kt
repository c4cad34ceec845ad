/*
 * Groups local network credentials and device network credentials with a timeout in seconds that
 * defaults to 30.
 */
package com.garranex.mobile.core.services.network

import com.garranex.mobile.core.providers.common.network.models.LocalNetworkCredentials

data class DeviceRegistrationRequest(
    val localNetworkCredentials: LocalNetworkCredentials,
    val deviceNetworkCredentials: LocalNetworkCredentials,
    val timeoutSeconds: Int = 30,
)
