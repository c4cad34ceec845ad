/*
 * Serializable envelope pairing an IsRegisterResponsePayload with its BaseResponseType and
 * HttpStatusCode; implementing IPayloadContainer lets shared response code reach all three
 * properties through one interface.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

@Serializable
data class IsRegisterResponse(
    override var payload: IsRegisterResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode,
) : IPayloadContainer<IsRegisterResponsePayload>
