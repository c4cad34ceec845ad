/*
 * Serializable registration response holding an id, a success flag and the list of identity
 * errors.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.IPayload
import com.garranex.mobile.core.api.models.IdentityError
import kotlinx.serialization.Serializable

@Serializable
data class RegisterUserResponsePayload(
    var id: Long,
    var succeeded: Boolean,
    var errors: List<IdentityError>
): IPayload
