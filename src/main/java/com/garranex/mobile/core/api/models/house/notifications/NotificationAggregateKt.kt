@file:JvmName("NotificationAggregateKt")

package com.garranex.mobile.core.api.models.house.notifications

// The distinct count is the size of the list
val List<Notification>.distinctCount: Int
    get() = count()

/**
 * Duplicates are not removed, so two equal notifications give "2".
 */
val List<Notification>.distinctCountString: String
    get() = distinctCount.toString()
