/*
 * Decodes a login response JSON string into a LoginUserResponse, using a Json instance set up by
 * the shared JsonConvertConfig extension.
 */
package com.garranex.mobile.core.api.client.auth

import com.garranex.mobile.core.api.internal.requests.auth.LoginUserResponse
import com.garranex.mobile.core.providers.extensions.JsonConvertConfig

import kotlinx.serialization.json.Json

suspend fun decodeLoginUserResponse(objectString: String): LoginUserResponse
{
    // A new Json instance is built on each call.
    val json = Json {
        this.JsonConvertConfig()
    }
    return json.decodeFromString<LoginUserResponse>(objectString)
}
