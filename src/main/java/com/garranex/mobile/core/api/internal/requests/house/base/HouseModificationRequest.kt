/*
 * Builds the outer request that carries one house modification by wrapping its type and inner
 * request into a payload on the BaseRequest.
 */
package com.garranex.mobile.core.api.internal.requests.house.base

import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import kotlinx.serialization.Serializable

@Serializable
class HouseModificationRequest : BaseRequest() {
    companion object Init {
        fun create(
            type: HouseModificationRequestType,
            innerRequest: HouseModificationInnerRequest
        ): HouseModificationRequest {
            val request = HouseModificationRequest()
            // The type and innerRequest are stored as given, and create does not compare type with
            // innerRequest.objectType.
            request.payload = HouseModificationRequestPayload(type, innerRequest)

            return request
        }
    }
}
