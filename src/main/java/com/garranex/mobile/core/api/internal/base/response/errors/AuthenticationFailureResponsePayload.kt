/*
 * Wraps an authentication failure reason string as a serializable, mutable payload.
 */
package com.garranex.mobile.core.api.internal.base.response.errors

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
public data class AuthenticationFailureResponsePayload(public var reason: String) : IPayload
