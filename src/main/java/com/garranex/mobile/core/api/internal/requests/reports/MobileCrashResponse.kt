/*
 * Pairs a MobileCrashResponsePayload with a response type and HTTP status code as an
 * IPayloadContainer.
 */
package com.garranex.mobile.core.api.internal.requests.reports

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

/**
 * Each field is serialized, so its type needs a kotlinx serializer.
 */
@Serializable
data class MobileCrashResponse(
    override var payload: MobileCrashResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode
) : IPayloadContainer<MobileCrashResponsePayload> {}
