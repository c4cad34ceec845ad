/*
 * Serializable response that pairs an unexpected-exception payload with a response type and an
 * HTTP status code. It fills the three properties declared by IPayloadContainer, and all of them
 * can be reassigned after construction or decoding.
 */
package com.garranex.mobile.core.api.internal.base.response.errors

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

@Serializable
data class UnexpectedExceptionResponse(
    override var payload: UnexpectedExceptionResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode
) : IPayloadContainer<UnexpectedExceptionResponsePayload>
