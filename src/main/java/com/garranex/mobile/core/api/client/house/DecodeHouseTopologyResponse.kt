/*
 * Turns a JSON string into a HouseTopologyResponse using kotlinx.serialization.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.api.internal.requests.house.HouseTopologyResponse
import com.garranex.mobile.core.providers.extensions.JsonConvertDeserializeAsyncLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

internal fun CoroutineScope.decodeHouseTopologyResponse(objectString: String): HouseTopologyResponse {
    // A new Json instance is built on each call, configured by JsonConvertDeserializeAsyncLambda.
    val json = Json(builderAction = JsonConvertDeserializeAsyncLambda)
    // The serializer is looked up from the reflected type; malformed or mismatched input makes
    // decodeFromString throw.
    return json.decodeFromString(json.serializersModule.serializer(typeOf<HouseTopologyResponse>()), objectString) as HouseTopologyResponse
}
