/*
 * Wraps the payload together with its response type and HTTP status code, so callers can read it
 * through the generic payload container.
 */
package com.garranex.mobile.core.api.internal.requests.location

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization uses these property names as the serialized field names.
 */
@Serializable
internal data class GetCurrentWeatherResponse(
    override var payload: GetCurrentWeatherResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode
) : IPayloadContainer<GetCurrentWeatherResponsePayload>
