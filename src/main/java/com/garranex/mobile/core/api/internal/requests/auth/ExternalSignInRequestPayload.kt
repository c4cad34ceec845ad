/*
 * Serializable holder for the provider and token that ExternalSignInRequest.create places into a
 * request's payload.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.IPayload
import com.garranex.mobile.core.api.models.ExternalAuthProvider
import kotlinx.serialization.Serializable

@Serializable
internal data class ExternalSignInRequestPayload(
    var provider: ExternalAuthProvider,
    var token: String
) : IPayload
