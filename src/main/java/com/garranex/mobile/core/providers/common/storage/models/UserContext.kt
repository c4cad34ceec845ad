/*
 * Holds a user's credentials, tokens and login flags as a mutable record that kotlinx can
 * serialize and that extends JsonStorageEntity.
 */
package com.garranex.mobile.core.providers.common.storage.models

import com.garranex.mobile.core.providers.common.storage.engine.JsonStorageEntity
import kotlinx.serialization.Serializable

@Serializable
data class UserContext(
    var username: String,
    var password: String,
    var token: String,
    var refreshToken: String,
    var isLoggedIn: Boolean,
    var rememberMe: Boolean
) : JsonStorageEntity() {
    companion object {
        /**
         * Builds a new logged-out instance each call, with every string empty and both flags
         * false.
         */
        fun default(): UserContext {
            return UserContext("", "", "", "", false, false)
        }
    }
}
