/*
 * Builds an external sign-in request. The companion's create makes an empty instance, then sets
 * its payload to the provider and token it was given, passed through unchanged.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import com.garranex.mobile.core.api.models.ExternalAuthProvider
import kotlinx.serialization.Serializable

@Serializable
internal class ExternalSignInRequest : BaseRequest() {

    companion object Init {
        fun create(
            provider: ExternalAuthProvider,
            token: String
        ): ExternalSignInRequest {
            val request = ExternalSignInRequest()
            // The payload is assigned after construction, so a bare constructor call yields a
            // request with no payload.
            request.payload = ExternalSignInRequestPayload(
                provider = provider,
                token = token
            )
            return request
        }
    }
}
