/*
 * Serializable record pairing a sync issue category with its error messages.
 */
package com.garranex.mobile.core.api.internal.requests.house.sync

import kotlinx.serialization.Serializable

@Serializable
data class SyncModificationIssue (
    var type: SyncModificationIssueType,
    var errors: List<String>,
)
