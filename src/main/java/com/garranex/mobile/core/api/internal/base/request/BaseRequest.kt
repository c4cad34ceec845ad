package com.garranex.mobile.core.api.internal.base.request

import com.garranex.mobile.core.api.internal.IPayload
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A wrapper class for requests;
 * Fill in the [payload] with your own custom data class
 */
@Serializable
class BaseRequest {
    /**
     * Identifies the request; defaults to a random UUID.
     */
    var identifier: String = UUID.randomUUID().toString()

    /**
     * Must be set before reading or serializing; an unset lateinit throws
     * UninitializedPropertyAccessException.
     */
    lateinit var payload: IPayload
}
