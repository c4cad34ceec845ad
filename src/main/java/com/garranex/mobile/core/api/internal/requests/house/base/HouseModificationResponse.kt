/*
 * Wraps a house modification result payload with its response type and HTTP status code, under the
 * generic payload container contract.
 */
package com.garranex.mobile.core.api.internal.requests.house.base

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode

/**
 * Each property type must also be serializable for this class to compile.
 */
@kotlinx.serialization.Serializable
data class HouseModificationResponse(
    override var payload: HouseModificationResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode
) : IPayloadContainer<HouseModificationResponsePayload>
