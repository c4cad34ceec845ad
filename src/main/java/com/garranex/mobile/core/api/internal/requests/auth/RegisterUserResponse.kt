package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

/**
 * Response for user registration
 */
@Serializable
data class RegisterUserResponse(
    override var payload: RegisterUserResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode
) : IPayloadContainer<RegisterUserResponsePayload>
