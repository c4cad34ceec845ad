package com.garranex.mobile.core.api.internal.base.response

/**
 * Common properties of a response.
 */
interface IBaseResponse {
    /**
     * Declared var, so implementations must allow reassigning both code and type.
     */
    var code: HttpStatusCode

    /**
     * The type of response.
     */
    var type: BaseResponseType
}
