/*
 * Pairs a login response payload with its response type and HTTP status code.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

/**
 * All three properties must be present when decoding, since none has a default value.
 */
@Serializable
data class LoginUserResponse(
    override var payload: LoginUserResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode
) : IPayloadContainer<LoginUserResponsePayload>
