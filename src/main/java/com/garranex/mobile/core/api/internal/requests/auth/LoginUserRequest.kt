/*
 * Builds a login request from an email and password. The companion's create makes an empty
 * instance and sets its payload to a LoginUserRequestPayload holding both values as given.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import kotlinx.serialization.Serializable

@Serializable
internal class LoginUserRequest : BaseRequest() {

    companion object Init {
        fun create(email: String, password: String): LoginUserRequest {
            val request = LoginUserRequest()
            request.payload = LoginUserRequestPayload(email = email, password = password)
            return request
        }
    }

}
