/*
 * Bundles a ReadUserSettingsResponsePayload with a response type and an HTTP status code in one
 * serializable object, filling the three properties that IPayloadContainer declares.
 */
package com.garranex.mobile.core.api.internal.requests.userSettings

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

/**
 * None of the three properties has a default value, so kotlinx.serialization needs each of them
 * present in the input when decoding.
 */
@Serializable
data class ReadUserSettingsResponse(
    override var payload: ReadUserSettingsResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode
) : IPayloadContainer<ReadUserSettingsResponsePayload>
