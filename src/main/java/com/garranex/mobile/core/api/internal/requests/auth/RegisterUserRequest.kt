/*
 * Builds a serializable registration request from a UserRegistrationData: the companion's create
 * makes an empty request and then sets its payload to the email, password and password
 * confirmation.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import com.garranex.mobile.core.api.models.UserRegistrationData
import kotlinx.serialization.Serializable

@Serializable
class RegisterUserRequest : BaseRequest() {
    companion object Init {
        fun create(userRegistrationData: UserRegistrationData): RegisterUserRequest {
            val request = RegisterUserRequest()

            // The values are copied as they stand, so nothing here checks that password matches
            // confirmPassword.
            request.payload = RegisterUserRequestPayload(
                email = userRegistrationData.email,
                password = userRegistrationData.password,
                confirmPassword = userRegistrationData.confirmPassword,
            )

            return request
        }
    }
}
