/*
 * Enumerates notification kinds, each paired with a fixed byte code.
 */
package com.garranex.mobile.core.api.models.house.notifications

/**
 * Codes run from 0 to 10 in declaration order and so match the ordinals; reordering the constants
 * would change their ordinals but not their codes.
 */
enum class NotificationType(val value: Byte) {
    NewFirmwareNotification(0),
    TopologyAttachDeviceNotification(1),
    TopologyDetachDeviceNotification(2),
    LowBatteryStateNotification(3),
    OpenWindowNotification(4),
    MissingTemperatureSensorNotification(5),
    ScheduleStartNotification(6),
    FirmwareUpdateNotification(7),
    BatteryChargedNotification(8),
    HeaterSensorMissing(9),
    BatteryCriticalLevel(10)
}
