/*
 * Models the response to registering a device for notifications, which wraps the typed payload
 * together with a response type and an HTTP status code.
 */
package com.garranex.mobile.core.api.internal.requests.house.notifications

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

/**
 * Generating a serializer requires every property to be serializable, including the nested payload
 * class.
 */
@Serializable
internal data class RegisterDeviceForNotificationsResponse(
    override var payload: RegisterDeviceForNotificationsResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode
) : IPayloadContainer<RegisterDeviceForNotificationsResponsePayload>
