/*
 * Holds a password-change reply: its payload plus the response type and HTTP status code, all
 * serializable with kotlinx.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

/**
 * Each var overrides an IPayloadContainer member, typed to this payload.
 */
@Serializable
data class ChangePasswordResponse(
    override var payload: ChangePasswordResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode
) : IPayloadContainer<ChangePasswordResponsePayload>
