/*
 * Sorts request types by the device-side state they may change: schedules, connected devices or
 * device groups. Each check builds a fixed list on every call and tests whether the receiver is in
 * it. JvmName sets the Java class name for these extensions.
 */
@file:JvmName("HouseModificationRequestTypeKt")

package com.garranex.mobile.core.api.models.house

fun HouseModificationRequestType.canAffectDeviceSchedule(): Boolean {
    // ScheduleCreate and AttachHouseZone return false, while ScheduleUpdate and
    // AttachHouseZoneDevice return true.
    val requestTypes: List<HouseModificationRequestType> = listOf(
        HouseModificationRequestType.DeleteHouse,
        HouseModificationRequestType.DetachHouseZone,
        HouseModificationRequestType.AttachHouseZoneDevice,
        HouseModificationRequestType.DetachHouseZoneDevice,
        HouseModificationRequestType.ScheduleDelete,
        HouseModificationRequestType.ScheduleUpdate,
        HouseModificationRequestType.ScheduleZoneAdd,
        HouseModificationRequestType.ScheduleZoneRemove,
        HouseModificationRequestType.UpdateHouseConfiguration,
        HouseModificationRequestType.UpdateHouseZone,
    )
    return requestTypes.contains(this)
}

fun HouseModificationRequestType.canAffectConnectedDevices() : Boolean {
    // Only attaching or detaching a zone device qualifies.
    val requestTypes: List<HouseModificationRequestType> = listOf(
        HouseModificationRequestType.AttachHouseZoneDevice,
        HouseModificationRequestType.DetachHouseZoneDevice
    )
    return requestTypes.contains(this)
}

fun HouseModificationRequestType.canAffectDeviceGroups() : Boolean {
    // Only GroupDevices returns true.
    val requestTypes: List<HouseModificationRequestType> = listOf(
        HouseModificationRequestType.GroupDevices
    )
    return requestTypes.contains(this)
}
