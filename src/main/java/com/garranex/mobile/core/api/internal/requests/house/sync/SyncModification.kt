/*
 * Pairs an integer ack with an optional SyncModificationIssue, serializable through
 * kotlinx.serialization.
 */
package com.garranex.mobile.core.api.internal.requests.house.sync

import kotlinx.serialization.Serializable

@Serializable
data class SyncModification(
    var ack: Int,
    var issue: SyncModificationIssue?
)
