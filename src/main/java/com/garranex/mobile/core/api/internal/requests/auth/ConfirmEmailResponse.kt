/*
 * Serializable response envelope for email confirmation, carrying a ConfirmEmailResponsePayload
 * with the response type and HTTP status code that IPayloadContainer requires.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

@Serializable
data class ConfirmEmailResponse(
    override var payload: ConfirmEmailResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode
) : IPayloadContainer<ConfirmEmailResponsePayload>
