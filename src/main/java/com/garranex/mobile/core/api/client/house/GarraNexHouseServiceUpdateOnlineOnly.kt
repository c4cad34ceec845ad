/*
 * Decodes a JSON string into a HouseModificationResponse, using a Json instance set up by
 * JsonConvertBuilder and a serializer looked up at runtime.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationResponse
import com.garranex.mobile.core.providers.extensions.JsonConvertBuilder
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

private fun String.deserializeOnlineOnlyResponse(): HouseModificationResponse {
    val json = Json {
        // Inside this lambda, this is the JsonBuilder, not the string.
        JsonConvertBuilder.invoke(this)
    }

    val houseModificationResponseType = typeOf<HouseModificationResponse>()
    val houseModificationResponseSerializer = json.serializersModule.serializer(houseModificationResponseType)

    // The runtime-found serializer is untyped, so the cast is needed; malformed JSON throws rather
    // than returning.
    return json.decodeFromString(houseModificationResponseSerializer, this) as HouseModificationResponse
}
