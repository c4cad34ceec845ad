/*
 * Serializable reset-password payload that declares no properties of its own.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
class ResetPasswordResponsePayload: IPayload
