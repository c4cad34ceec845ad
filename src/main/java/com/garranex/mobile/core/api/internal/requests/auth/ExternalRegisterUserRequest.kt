/*
 * Builds an external-provider registration request by wrapping the provider and its token in a
 * payload on a serializable BaseRequest subclass.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.IPayload
import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import com.garranex.mobile.core.api.models.ExternalAuthProvider
import kotlinx.serialization.Serializable

@Serializable
class ExternalRegisterUserRequest : BaseRequest() {
    companion object Init {
        public fun create(provider: ExternalAuthProvider, token: String): ExternalRegisterUserRequest {
            var request: ExternalRegisterUserRequest = ExternalRegisterUserRequest();
            // The payload field comes from BaseRequest, and only create assigns it here, so build
            // instances through create rather than the bare constructor.
            request.payload = ExternalRegisterUserRequestPayload(provider, token);

            return request;
        }
    }
}
