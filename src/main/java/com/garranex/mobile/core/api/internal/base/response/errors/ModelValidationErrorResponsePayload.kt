/*
 * Serializable payload holding a list of validation error messages; it implements IPayload so it
 * can be carried as a response payload.
 */
package com.garranex.mobile.core.api.internal.base.response.errors

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class ModelValidationErrorResponsePayload(
    var errors: List<String>
) : IPayload
