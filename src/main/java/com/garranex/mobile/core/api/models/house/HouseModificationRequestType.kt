/*
 * Lists the kinds of change a request can make to a house, each paired with a one-byte code.
 */
package com.garranex.mobile.core.api.models.house

/**
 * Codes run from 0x00 to 0x11 and match each constant's ordinal, but they are set explicitly, so
 * reordering the constants would not change them.
 */
enum class HouseModificationRequestType(val value: Byte) {
    CreateHouse(0x00),
    DeleteHouse(0x01),

    AttachHouseUser(0x02),
    AttachHouseZone(0x03),
    UpdateHouseZone(0x04),
    AttachHouseZoneDevice(0x05),
    UpdateHouseZoneDevice(0x06),

    DetachHouseUser(0x07),
    DetachHouseZone(0x08),
    DetachHouseZoneDevice(0x09),

    ScheduleCreate(0x0A),
    ScheduleDelete(0x0B),
    ScheduleUpdate(0x0C),
    ScheduleZoneAdd(0x0D),
    ScheduleZoneRemove(0x0E),

    GroupDevices(0x0F),

    UpdateHouseConfiguration(0x10),
    UpdateHouseInfo(0x11);
}
