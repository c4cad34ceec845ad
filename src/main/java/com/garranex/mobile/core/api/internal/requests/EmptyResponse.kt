/*
 * Serializable container pairing an EmptyResponsePayload with a response type and an HTTP status
 * code.
 */
package com.garranex.mobile.core.api.internal.requests

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

/**
 * None of the three properties has a default, so kotlinx.serialization requires each of them when
 * decoding.
 */
@Serializable
data class EmptyResponse(
    override var payload: EmptyResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode,
) : IPayloadContainer<EmptyResponsePayload>
