/*
 * Adds a typed payload to the common code and type fields of a response.
 */
package com.garranex.mobile.core.api.internal.base

import com.garranex.mobile.core.api.internal.IPayload
import com.garranex.mobile.core.api.internal.base.response.IBaseResponse

interface IPayloadContainer<T : IPayload> : IBaseResponse {
    /**
     * Declared as var, so implementing data classes override it with a constructor var.
     */
    var payload: T
}
