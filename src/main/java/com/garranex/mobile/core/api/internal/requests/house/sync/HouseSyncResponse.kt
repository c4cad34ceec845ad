/*
 * Carries a house sync response payload together with its response type and HTTP status code.
 */
package com.garranex.mobile.core.api.internal.requests.house.sync

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

/**
 * Overriding IPayloadContainer members lets code using that interface read these properties.
 */
@Serializable
data class HouseSyncResponse(
    override var payload: HouseSyncResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode
) : IPayloadContainer<HouseSyncResponsePayload>
