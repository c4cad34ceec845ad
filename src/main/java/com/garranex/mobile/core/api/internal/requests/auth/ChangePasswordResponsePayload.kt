/*
 * Carries the outcome of a password change as one serializable succeeded flag.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordResponsePayload(
    var succeeded: Boolean
) : IPayload
