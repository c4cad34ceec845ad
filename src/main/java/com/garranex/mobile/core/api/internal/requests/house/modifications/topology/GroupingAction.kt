/*
 * Defines the two grouping actions, Attach and Detach, as an enum.
 */
package com.garranex.mobile.core.api.internal.requests.house.modifications.topology

enum class GroupingAction {
    Attach, Detach
}
