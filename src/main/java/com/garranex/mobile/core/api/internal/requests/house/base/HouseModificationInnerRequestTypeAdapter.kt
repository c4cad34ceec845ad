/*
 * Turns a request type name read from JSON into the Kotlin class that Klaxon should build for a
 * house modification. Klaxon hands classFor the raw discriminator value, and the adapter parses it
 * into a HouseModificationRequestType and picks the matching subclass of
 * HouseModificationInnerRequest. This lets one polymorphic field hold any of the schedule,
 * topology or house info requests. The adapter keeps no state, so one instance can serve any
 * number of parses.
 */
package com.garranex.mobile.core.api.internal.requests.house.base

import com.beust.klaxon.TypeAdapter
import com.garranex.mobile.core.api.internal.requests.house.info.UpdateHouseInfoRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleCreateRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleDeleteRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleUpdateRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleZoneAddRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleZoneRemoveRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.AttachHouseUserRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.AttachHouseZoneDeviceRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.AttachHouseZoneRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.CreateHouseRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.DeleteHouseRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.DetachHouseUserRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.DetachHouseZoneDeviceRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.DetachHouseZoneRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.GroupHouseDevicesRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseConfigurationRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseZoneDeviceRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseZoneRequest
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import kotlin.reflect.KClass

// Maps the "objectType" field of a modification to its concrete request class.
class HouseModificationInnerRequestTypeAdapter : TypeAdapter<HouseModificationInnerRequest> {
    /**
     * The type arrives as Any, so it is turned into a string first. A value such as the JSON
     * string "ScheduleCreate" yields ScheduleCreateRequest::class, which Klaxon then builds from
     * that object's fields.
     */
    override fun classFor(type: Any): KClass<out HouseModificationInnerRequest> {
        // Enum valueOf matches the constant name exactly and is case-sensitive, so
        // "scheduleCreate" or an unknown name throws IllegalArgumentException out of the parse
        // instead of falling back to the base class. The when has no else branch, so adding a
        // constant to HouseModificationRequestType stops this code from compiling until that
        // constant gets a branch here.
        return when (HouseModificationRequestType.valueOf(type.toString())) {
            // Each branch yields a Java Class, and the shared .kotlin after the when converts the
            // chosen one to the KClass that classFor must return.
            HouseModificationRequestType.GroupDevices -> GroupHouseDevicesRequest::class.java
            HouseModificationRequestType.CreateHouse -> CreateHouseRequest::class.java
            HouseModificationRequestType.DeleteHouse -> DeleteHouseRequest::class.java
            HouseModificationRequestType.AttachHouseUser -> AttachHouseUserRequest::class.java
            HouseModificationRequestType.DetachHouseUser -> DetachHouseUserRequest::class.java
            HouseModificationRequestType.AttachHouseZone -> AttachHouseZoneRequest::class.java
            HouseModificationRequestType.DetachHouseZone -> DetachHouseZoneRequest::class.java
            HouseModificationRequestType.AttachHouseZoneDevice -> AttachHouseZoneDeviceRequest::class.java
            HouseModificationRequestType.DetachHouseZoneDevice -> DetachHouseZoneDeviceRequest::class.java
            HouseModificationRequestType.ScheduleCreate -> ScheduleCreateRequest::class.java
            HouseModificationRequestType.ScheduleDelete -> ScheduleDeleteRequest::class.java
            HouseModificationRequestType.ScheduleUpdate -> ScheduleUpdateRequest::class.java
            HouseModificationRequestType.ScheduleZoneAdd -> ScheduleZoneAddRequest::class.java
            HouseModificationRequestType.ScheduleZoneRemove -> ScheduleZoneRemoveRequest::class.java
            HouseModificationRequestType.UpdateHouseZoneDevice -> UpdateHouseZoneDeviceRequest::class.java
            HouseModificationRequestType.UpdateHouseZone -> UpdateHouseZoneRequest::class.java
            HouseModificationRequestType.UpdateHouseConfiguration -> UpdateHouseConfigurationRequest::class.java
            // UpdateHouseInfo is the only type mapped to a class outside the modifications
            // packages; its class lives in the info package.
            HouseModificationRequestType.UpdateHouseInfo -> UpdateHouseInfoRequest::class.java
        }.kotlin
    }
}
