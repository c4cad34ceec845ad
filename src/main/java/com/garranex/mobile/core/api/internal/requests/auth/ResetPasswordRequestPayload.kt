/*
 * Serializable password reset payload holding the single email field.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordRequestPayload(
    var email: String
): IPayload {
}
