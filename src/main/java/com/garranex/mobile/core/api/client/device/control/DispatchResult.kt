/*
 * Mutable outcome of a device dispatch: whether it succeeded and where it was routed.
 */
package com.garranex.mobile.core.api.client.device.control

import com.garranex.mobile.core.network.models.HouseRequestRouterContextDestination

data class DispatchResult(var success: Boolean, var destination: HouseRequestRouterContextDestination)
