/*
 * Pairs a password-reset confirmation payload with its response type and HTTP status code,
 * implementing IPayloadContainer for that payload type.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization needs a serializer for every property type, so BaseResponseType,
 * HttpStatusCode and the payload class must each be serializable.
 */
@Serializable
data class ConfirmPasswordResetResponse(
    override var payload: ConfirmPasswordResetResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode
) : IPayloadContainer<ConfirmPasswordResetResponsePayload>
{
}
