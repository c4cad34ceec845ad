/*
 * Categories of sync modification issues, each tagged with an integer code.
 */
package com.garranex.mobile.core.api.internal.requests.house.sync

enum class SyncModificationIssueType(val code: Int) {
    Validation(0),

    Processing(1)
}
