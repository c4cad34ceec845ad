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

private fun String.deserializeUpdateRemoteResponse(): HouseModificationResponse {
    val json = Json {
        // Here this refers to the JsonBuilder, so the shared settings go to the builder, not the
        // string.
        JsonConvertBuilder.invoke(this)
    }

    val houseModificationResponseType = typeOf<HouseModificationResponse>()
    val houseModificationResponseSerializer = json.serializersModule.serializer(houseModificationResponseType)

    // Here this is the string being decoded.
    return json.decodeFromString(houseModificationResponseSerializer, this) as HouseModificationResponse
}
