/*
 * Immutable record of one notification: its kind, related identifiers, text, date string and
 * acceptance flag.
 */
package com.garranex.mobile.core.api.models.house.notifications

data class NotificationModel(
    val type: NotificationType,
    val ids: List<String>,
    val title: String,
    val body: String,
    val date: String,
    val needAcceptance: Boolean
)
