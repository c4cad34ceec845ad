/*
 * Decodes a JSON string into a RegisterUserResponse, and throws from decodeFromString when the
 * text does not match that type.
 */
package com.garranex.mobile.core.api.client.auth

import com.garranex.mobile.core.api.internal.requests.auth.RegisterUserResponse
import com.garranex.mobile.core.providers.extensions.JsonConvertDeserializeAsyncConfig
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

suspend fun decodeRegisterUserResponse(objectString: String): RegisterUserResponse {
  // Builds a new Json instance on every call, running JsonConvertDeserializeAsyncConfig inside its
  // builder block.
  return Json {
    JsonConvertDeserializeAsyncConfig()
  }.decodeFromString<RegisterUserResponse>(objectString)
}
