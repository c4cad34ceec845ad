/*
 * Lists fourteen device, sensor and remote server error conditions, each with an integer value
 * from 0 to 13 matching its position in declaration order.
 */
package com.garranex.mobile.core.models

enum class ErrorsFlag(val value: Int) {
    TemperatureSensorCommunicationError(0),
    BatteryGasGaugeCommunicationError(1),
    LedDriverCommunicationError(2),
    StepMotorCalibrationError(3),
    BlockedValve(4),
    NoCommunicationWithExternalSensor(5),
    TimeSynchronizationProblem(6),
    FirmwareUpdateProblem(7),
    RemoteServerNotAvailable(8),
    RemoteServerAuthorizationFailed(9),
    RemoteServerSensorHeaterError(10),
    RemoteServerSensorHumidityError(11),
    HeaterSensorMissing(12),
    BatteryCriticalLevel(13),
}
