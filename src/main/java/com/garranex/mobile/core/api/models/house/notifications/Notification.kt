/*
 * Holds one notification as a serializable value; deviceIdentifier alone may be absent, defaulting
 * to null.
 */
package com.garranex.mobile.core.api.models.house.notifications

import kotlinx.serialization.Serializable

/**
 * Every field except deviceIdentifier lacks a default, so decoding fails when any of them is
 * missing.
 */
@Serializable
data class Notification(
    val id: String,
    val title: String,
    val body: String,
    val date: String,
    val deviceIdentifier: String? = null,
    val type: NotificationType,
    val needAcceptance: Boolean
)
