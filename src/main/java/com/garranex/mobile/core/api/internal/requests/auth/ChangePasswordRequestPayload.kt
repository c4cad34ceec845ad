/*
 * Serializable IPayload of three required password strings; ChangePasswordRequest.create maps its
 * confirmPassword argument to confirmNewPassword.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
internal data class ChangePasswordRequestPayload(
    var currentPassword: String,
    var newPassword: String,
    var confirmNewPassword: String,
) : IPayload
