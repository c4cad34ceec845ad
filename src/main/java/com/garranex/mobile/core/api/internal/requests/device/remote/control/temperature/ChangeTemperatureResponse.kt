/*
 * Wraps a ChangeTemperatureResponsePayload with a BaseResponseType and an HttpStatusCode, so
 * callers can read payload, type and code through IPayloadContainer.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.control.temperature

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

/**
 * None of the three properties has a default, so kotlinx.serialization rejects input that lacks
 * any of them.
 */
@Serializable
internal data class ChangeTemperatureResponse(
    override var payload: ChangeTemperatureResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode,
): IPayloadContainer<ChangeTemperatureResponsePayload>
