/*
 * Models the reset-password response as a kotlinx-serializable container that pairs a payload with
 * no fields of its own with the response type and HTTP status code, through the IPayloadContainer
 * contract.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordResponse(
    override var payload: ResetPasswordResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode
): IPayloadContainer<ResetPasswordResponsePayload>
