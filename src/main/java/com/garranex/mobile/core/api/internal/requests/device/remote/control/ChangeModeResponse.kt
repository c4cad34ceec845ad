/*
 * Pairs a mode-change reply's typed payload with its response type and HTTP status code under the
 * IPayloadContainer contract.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.control

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

/**
 * All three properties are var, so they can be reassigned after decoding.
 */
@Serializable
internal data class ChangeModeResponse(
    override var payload: ChangeModeResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode
) : IPayloadContainer<ChangeModeResponsePayload>
