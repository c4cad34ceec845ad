package com.garranex.mobile.core.api.internal.requests.device.local.configuration

import com.garranex.mobile.core.api.internal.requests.device.local.ILocalRequest
import com.garranex.mobile.core.api.internal.requests.device.local.LocalRequestType
import kotlinx.serialization.Serializable

/**
 * LocalRequest to toggle secure HTTP for device API access.
 */
@Serializable
internal class SetSecureCommunicationLocalRequest(
    override val serial: String,
    val setSecuredHttp: Int,
    override val timestamp: Long,
    override val actionId: Int = LocalRequestType.ExtendedControlApi.value,
) : ILocalRequest
