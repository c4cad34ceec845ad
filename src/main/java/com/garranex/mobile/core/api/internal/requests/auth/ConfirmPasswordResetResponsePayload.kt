/*
 * Serializable payload carrying the boolean outcome of a password-reset confirmation, readable
 * only through a getter.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
class ConfirmPasswordResetResponsePayload(
    private val succeeded: Boolean
) : IPayload {
    public fun getSucceeded(): Boolean {
        return succeeded
    }
}
