/*
 * Groups an email, password and password confirmation for user registration.
 */
package com.garranex.mobile.core.api.models

data class UserRegistrationData(
    val email: String,
    val password: String,
    val confirmPassword: String
)
