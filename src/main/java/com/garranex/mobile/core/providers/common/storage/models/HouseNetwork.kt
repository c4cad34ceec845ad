/*
 * Serializable record linking a house identifier to its local network credentials and an optional,
 * nullable password.
 */
package com.garranex.mobile.core.providers.common.storage.models

import com.garranex.mobile.core.providers.common.network.models.LocalNetworkCredentials
import kotlinx.serialization.Serializable

@Serializable
data class HouseNetwork(
    var houseIdentifier: String,
    val network: LocalNetworkCredentials,
    val password: String?
)
