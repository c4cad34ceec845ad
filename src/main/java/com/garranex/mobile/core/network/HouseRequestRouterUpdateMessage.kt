/*
 * Bundles one house model with a list of device telemetry readings into a single mutable message.
 */
package com.garranex.mobile.core.network

import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.telemetry.DeviceTelemetry

data class HouseRequestRouterUpdateMessage(var house: HouseModel, var telemetries: List<DeviceTelemetry>)
