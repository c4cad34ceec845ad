/*
 * Delete-user request payload: one boolean flag, which create() sets to true.
 */
package com.garranex.mobile.core.api.internal.requests.userSettings

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class DeleteUserRequestPayload(
    var empty: Boolean
) : IPayload
