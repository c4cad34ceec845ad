/*
 * Wraps a ReverseGeocodingResponsePayload with its BaseResponseType and HttpStatusCode, filling
 * the three overridden IPayloadContainer members with a concrete payload type.
 */
package com.garranex.mobile.core.api.internal.requests.location

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

/**
 * The generated serializer covers all three properties, so each property type must itself be
 * serializable.
 */
@Serializable
data class ReverseGeocodingResponse(
    override var payload: ReverseGeocodingResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode
) : IPayloadContainer<ReverseGeocodingResponsePayload>
