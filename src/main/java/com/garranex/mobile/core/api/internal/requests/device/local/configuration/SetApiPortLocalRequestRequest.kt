/*
 * Serializable local request carrying a device serial, API port, optional API URL and timestamp,
 * whose action id defaults to the ConfigureApi value.
 */
package com.garranex.mobile.core.api.internal.requests.device.local.configuration

import com.garranex.mobile.core.api.internal.requests.device.local.ILocalRequest
import com.garranex.mobile.core.api.internal.requests.device.local.LocalRequestType
import kotlinx.serialization.Serializable

/**
 * The apiUrl may be null, and callers can leave out actionId to get
 * LocalRequestType.ConfigureApi.value.
 */
@Serializable
internal class SetApiPortLocalRequestRequest(
    override val serial: String,
    val apiPort: Int,
    val apiUrl: String?,
    override val timestamp: Long,
    override val actionId: Int = LocalRequestType.ConfigureApi.value,
) : ILocalRequest
