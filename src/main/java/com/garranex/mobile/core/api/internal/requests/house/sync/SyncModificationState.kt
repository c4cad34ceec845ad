/*
 * Result of a sync modification, synced or failed, with integer codes.
 */
package com.garranex.mobile.core.api.internal.requests.house.sync

enum class SyncModificationState(val code: Int) {
    Synced(0),

    Failed(1)
}
