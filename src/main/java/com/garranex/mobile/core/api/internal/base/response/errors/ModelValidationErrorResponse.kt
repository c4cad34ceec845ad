/*
 * Bundles validation error details with a response type and HTTP status into a serializable
 * container, filling IPayloadContainer's payload, type and code.
 */
package com.garranex.mobile.core.api.internal.base.response.errors

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

/**
 * Each property is var, so a decoded instance can be changed after deserialization.
 */
@Serializable
public data class ModelValidationErrorResponse(
    override var payload: ModelValidationErrorResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode
) : IPayloadContainer<ModelValidationErrorResponsePayload>
