package com.garranex.mobile.core.api.internal.base.response

/**
 * This defines the response type of a response.
 */
enum class BaseResponseType {
    /**
     * Serialized by constant name, so renaming a constant changes the wire value.
     */
    UnexpectedException, ModelValidationError, AuthenticationFailure, CommandsResponse
}
