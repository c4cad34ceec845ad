/*
 * Declares suspending queries that combine a house with its device telemetries to build zone and
 * device models, plus a lookup of zone aggregates over a time range.
 */
package com.garranex.mobile.core.services.zones

import com.garranex.mobile.core.api.internal.requests.device.remote.telemetry.ZoneTelemetryAggregateRequest
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.telemetry.DeviceTelemetry
import com.garranex.mobile.core.api.models.telemetry.ZoneTelemetryAggregate
import com.garranex.mobile.fragments.devices.DeviceData
import com.garranex.mobile.fragments.zones.ZoneModel

interface IZonesTelemetryService {
    /**
     * The telemetry list is nullable, so an implementation has to handle a missing list as well as
     * an empty one.
     */
    suspend fun getHouseZonesModels(house: HouseModel, deviceTelemetries: List<DeviceTelemetry>?): List<ZoneModel>
    suspend fun getDevicesData(house: HouseModel, deviceTelemetries: List<DeviceTelemetry>?): List<DeviceData>
    suspend fun getZoneTelemetryForTimeRange(request: ZoneTelemetryAggregateRequest): List<ZoneTelemetryAggregate>
}
