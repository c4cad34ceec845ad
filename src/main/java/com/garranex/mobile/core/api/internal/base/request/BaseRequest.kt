package com.garranex.mobile.core.api.internal.base.request

import com.garranex.mobile.core.api.internal.IPayload
import java.util.UUID
import com.garranex.mobile.core.providers.http.serializers.PayloadSerializer
import kotlinx.serialization.Serializable

/**
 * A wrapper class for requests;
 * Fill in the [payload] with your own custom data class
 */
@Serializable
open class BaseRequest {
    /**
     * Identifies the request; defaults to a random UUID.
     */
    var identifier: String = UUID.randomUUID().toString()

    /**
     * Must be set before reading or serializing; an unset lateinit throws
     * UninitializedPropertyAccessException.
     */
    @Serializable(with = PayloadSerializer::class)
    lateinit var payload: IPayload
}
