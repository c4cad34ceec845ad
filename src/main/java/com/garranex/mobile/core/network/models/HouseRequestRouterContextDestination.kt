/*
 * Selects the branch HouseRequestRouterContext.call runs: onLocal or onRemote.
 */
package com.garranex.mobile.core.network.models

enum class HouseRequestRouterContextDestination {
    Local,
    Remote
}
