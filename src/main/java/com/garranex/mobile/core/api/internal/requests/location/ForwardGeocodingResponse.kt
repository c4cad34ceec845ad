/*
 * Pairs a ForwardGeocodingResponsePayload with a response type and an HTTP status code in a
 * serializable data class that implements IPayloadContainer.
 */
package com.garranex.mobile.core.api.internal.requests.location

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

/**
 * All three fields are var overrides, so holders of the response can reassign them after it is
 * built or decoded.
 */
@Serializable
data class ForwardGeocodingResponse(
    override var payload: ForwardGeocodingResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode
) : IPayloadContainer<ForwardGeocodingResponsePayload>
