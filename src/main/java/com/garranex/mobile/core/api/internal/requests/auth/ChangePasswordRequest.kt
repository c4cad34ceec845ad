/*
 * Builds a serializable password-change request. The companion's create factory wraps the current,
 * new and confirmation passwords in a ChangePasswordRequestPayload and sets it as the payload
 * inherited from BaseRequest.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.IPayload
import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import kotlinx.serialization.Serializable

@Serializable
internal class ChangePasswordRequest : BaseRequest() {
    companion object Init {
        fun create(
            currentPassword: String,
            newPassword: String,
            confirmPassword: String
        ): ChangePasswordRequest {
            val request = ChangePasswordRequest()
            // The confirmation is passed through unchanged; create does not compare it with
            // newPassword.
            request.payload = ChangePasswordRequestPayload(
                currentPassword = currentPassword,
                newPassword = newPassword,
                confirmNewPassword = confirmPassword,
            )
            return request
        }
    }
}
