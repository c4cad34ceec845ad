/*
 * Serializable IPayload whose only field, dummy, is a nullable string that defaults to null.
 */
package com.garranex.mobile.core.api.internal.requests

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class EmptyResponsePayload(
    var dummy: String? = null,
) : IPayload
