package com.garranex.mobile.core.api.models

/** Identifies an external identity provider. */
enum class ExternalAuthProvider(val value: String) {
    /**
     * Each value repeats its constant name exactly, so value and name always give the same string.
     */
    GOOGLE("GOOGLE"),
    FACEBOOK("FACEBOOK")
}
