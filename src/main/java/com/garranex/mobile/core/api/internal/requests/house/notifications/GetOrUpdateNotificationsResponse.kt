/*
 * Models a serializable response that pairs a GetOrUpdateNotificationsResponsePayload with a
 * BaseResponseType and HttpStatusCode, all exposed through IPayloadContainer.
 */
package com.garranex.mobile.core.api.internal.requests.house.notifications

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization needs every constructor property type, including both enums-or-classes
 * here, to be serializable.
 */
@Serializable
data class GetOrUpdateNotificationsResponse(
    override var payload: GetOrUpdateNotificationsResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode
) : IPayloadContainer<GetOrUpdateNotificationsResponsePayload>
