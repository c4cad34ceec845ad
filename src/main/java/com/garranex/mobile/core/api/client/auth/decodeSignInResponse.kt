/*
 * Decodes a JSON string into the same LoginUserResponse type that decodeLoginUserResponse returns,
 * and throws when the text does not match it.
 */
package com.garranex.mobile.core.api.client.auth

import com.garranex.mobile.core.api.internal.requests.auth.LoginUserResponse
import com.garranex.mobile.core.providers.extensions.JsonConvertDeserializeAsyncConfig
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

suspend fun decodeSignInResponse(objectString: String): LoginUserResponse {
  // Builds a new Json instance on every call, running JsonConvertDeserializeAsyncConfig inside its
  // builder block.
  return Json {
    JsonConvertDeserializeAsyncConfig()
  }.decodeFromString<LoginUserResponse>(objectString)
}
