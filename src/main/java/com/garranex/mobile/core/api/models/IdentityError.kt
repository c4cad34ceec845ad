package com.garranex.mobile.core.api.models

import kotlinx.serialization.Serializable

/**
 * Describes a single identity error.
 * kotlinx.serialization uses the property name directly as the serialized field name.
 */
@Serializable
data class IdentityError(
    /** Machine-readable error code */
    var code: String,
    /** Human-readable description */
    var description: String
)
