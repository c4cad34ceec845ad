package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.api.internal.requests.house.sync.HouseSyncResponse
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

// Decodes the sync response body with the Json setup used by JsonConvert.deserializeAsync
private fun decodeHouseSyncResponse(objectString: String): HouseSyncResponse {
    // Fields in the body that HouseSyncResponse lacks are skipped instead of making decoding
    // throw.
    val json = Json { ignoreUnknownKeys = true }
    return json.decodeFromString<HouseSyncResponse>(objectString)
}
