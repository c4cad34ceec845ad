package com.garranex.mobile.core.api.internal.base.response.errors

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

/**
 * Response carrying an authentication failure
 */
@Serializable
data class AuthenticationFailureResponse(
    override var payload: AuthenticationFailureResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode
): IPayloadContainer<AuthenticationFailureResponsePayload> {}
