/*
 * Carries a house modification as a serializable payload, pairing the modification type with the
 * inner request it describes.
 */
package com.garranex.mobile.core.api.internal.requests.house.base

import com.garranex.mobile.core.api.internal.IPayload
import com.garranex.mobile.core.providers.http.serializers.HouseModificationInnerRequestSerializer
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType

/**
 * The inner request is encoded by HouseModificationInnerRequestSerializer rather than a generated
 * serializer.
 */
@kotlinx.serialization.Serializable
data class HouseModificationRequestPayload(
    var type:HouseModificationRequestType,
    @kotlinx.serialization.Serializable(with = HouseModificationInnerRequestSerializer::class)
    var request: HouseModificationInnerRequest
) :IPayload
