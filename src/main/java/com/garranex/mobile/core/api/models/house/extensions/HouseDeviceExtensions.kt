/*
 * Extension functions over house, zone and device models map a device type string or enum to an
 * image, a local request type and capability checks, gather and look up devices across a house's
 * zones, and sort lists by name. Zone and device lookups ignore case, and house-wide searches walk
 * zones in order. Each sort fetches the user's locale from the service container on every call and
 * compares lowercased names with a Collator for that locale.
 */
package com.garranex.mobile.core.api.models.house.extensions

import androidx.annotation.DrawableRes
import com.garranex.mobile.R
import com.garranex.mobile.core.api.internal.requests.device.local.LocalRequestType
import com.garranex.mobile.core.api.models.house.DeviceTypes
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.HouseUserModel
import com.garranex.mobile.core.api.models.house.HouseZoneModel
import com.garranex.mobile.core.api.models.schedule.Schedule
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.services.IUserService
import com.garranex.mobile.fragments.devices.DeviceData
import com.garranex.mobile.fragments.zones.ZoneModel

import java.text.Collator

import org.kodein.di.generic.instance

/**
 * Both canBeGrouped overloads check against this one list, so adding a type here changes grouping
 * for models and bare types alike.
 */
private val groupableDeviceTypes = listOf(
    DeviceTypes.Heater,
    DeviceTypes.HeatThermostaticHeader
)

fun String.toDeviceType(): DeviceTypes {
    // Takes the segment after the first "#" and parses it as a byte, so "abc#7#9" yields 7; a
    // string with no "#" throws IndexOutOfBoundsException and a non-numeric segment throws
    // NumberFormatException.
    val typeId = this.split("#")[1].toByte()

    // The map is rebuilt on every call; if two enum entries shared a value, associateBy would keep
    // the later one.
    val type = DeviceTypes.values().associateBy(DeviceTypes::value)

    // A parsed byte with no matching enum value falls back to Unknown instead of throwing.
    return if (type.containsKey(typeId))
        type.getValue(typeId)

    else DeviceTypes.Unknown
}

/**
 * Any type not listed, including Unknown, gets the generic device image.
 */
@DrawableRes
fun DeviceTypes.getDeviceImage(): Int {
    return when (this) {
        DeviceTypes.HeaterBuiltIn -> R.drawable.heater_built_in
        DeviceTypes.Heater -> R.drawable.heater
        DeviceTypes.TemperatureSensor -> R.drawable.temperature_sensor
        DeviceTypes.HeatThermostaticHeader -> R.drawable.heat_thermostatic_header
        DeviceTypes.WindowSensor -> R.drawable.window_sensor
        else -> R.drawable.device_img
    }
}

fun HouseDeviceModel.isBatteryPowered() = this.type.isBatteryPowered()
/**
 * Battery powered means every sensor type plus the thermostatic header; heaters are excluded.
 */
fun DeviceTypes.isBatteryPowered() =
    this.isSensor() || mutableListOf(
        DeviceTypes.HeatThermostaticHeader
    ).contains(this)

fun HouseDeviceModel.canBeGrouped() = groupableDeviceTypes.contains(this.type)
fun DeviceTypes.canBeGrouped() = groupableDeviceTypes.contains(this)

//Fun used get devices that have the same groupId as device passed via parameters
fun HouseZoneModel.getAlreadyPairedDevicesWith(device: HouseDeviceModel): List<HouseDeviceModel> {
    //Devices does not have pair
    if (device.groupId == null) return emptyList()

    //Finds the other devices that have the same groupId as "device"
    return this.devices.filter { it.deviceIdentifier != device.deviceIdentifier && it.groupId == device.groupId }
}

fun HouseDeviceModel.canChangeParentalControlMode() =
    mutableListOf(
        DeviceTypes.Heater,
        DeviceTypes.HeaterBuiltIn,
        DeviceTypes.HeatThermostaticHeader
    ).contains(this.type)

fun HouseDeviceModel.isSensor() = type.isSensor()
fun DeviceTypes.isSensor() = mutableListOf(DeviceTypes.TemperatureSensor, DeviceTypes.WindowSensor).contains(this)

fun HouseDeviceModel.isHeatingDevice() = this.type.isHeatingDevice()
fun DeviceTypes.isHeatingDevice() = mutableListOf(DeviceTypes.Heater, DeviceTypes.HeaterBuiltIn).contains(this)

fun DeviceTypes.isHeater() = mutableListOf(DeviceTypes.Heater).contains(this)

/**
 * Returns the named zone's devices minus sensors, or an empty list when no zone matches the name.
 */
fun HouseModel.getDevicesWithTemperature(zoneName: String) =
    getZoneDevices(zoneName).filter { !it.isSensor() }.toList()

fun HouseModel.getZoneDevices(zoneName: String) = findZone(zoneName)?.devices ?: emptyList()

/**
 * Computed on each access by appending every zone's devices in zone order into a fresh list;
 * changing it does not change the zones.
 */
val HouseModel.devices: List<HouseDeviceModel> get() = this.zones.fold(mutableListOf<HouseDeviceModel>(), { acc, zone ->
    acc.addAll(zone.devices)
    acc
}).toMutableList()

fun HouseModel.hasSmartLocationEnabled(): Boolean = this.configuration.smartLocalization
/**
 * An empty list yields false, since any needs at least one house with the flag set.
 */
fun List<HouseModel>.hasSmartLocationEnabled(): Boolean =
    this.any { it.hasSmartLocationEnabled() }

/**
 * A null receiver gives an empty list. A new Collator is created for every comparison, and because
 * sortedWith is stable, names that compare equal keep their input order.
 */
fun List<HouseModel>?.sortHouseByName(): List<HouseModel> {
    val userService: IUserService by ServiceProvider.fetch.instance()
    val locale = userService.locale

    return this?.sortedWith(Comparator { lhs, rhs ->
        Collator.getInstance(locale)
            .compare(lhs.name.toLowerCase(), rhs.name.toLowerCase())
    }) ?: emptyList()
}

/**
 * Same locale-aware name sort as the house version, applied to zone models; null also gives an
 * empty list.
 */
fun List<ZoneModel>?.sortZoneByName(): List<ZoneModel> {
    val userService: IUserService by ServiceProvider.fetch.instance()
    val locale = userService.locale

    return this?.sortedWith(Comparator { lhs, rhs ->
        Collator.getInstance(locale)
            .compare(lhs.name.toLowerCase(), rhs.name.toLowerCase())
    }) ?: emptyList()
}

fun List<HouseZoneModel>.sortZoneModelByName(): List<HouseZoneModel> {
    val userService: IUserService by ServiceProvider.fetch.instance()
    val locale = userService.locale

    return this.sortedWith(Comparator { lhs, rhs ->
        Collator.getInstance(locale)
            .compare(lhs.name.toLowerCase(), rhs.name.toLowerCase())
    })
}

/**
 * Compares userName rather than name; unlike the nullable variants, this receiver cannot be null.
 */
fun List<HouseUserModel>.sortUserModelByName(): List<HouseUserModel> {
    val userService: IUserService by ServiceProvider.fetch.instance()
    val locale = userService.locale

    return this.sortedWith(Comparator { lhs, rhs ->
        Collator.getInstance(locale)
            .compare(lhs.userName.toLowerCase(), rhs.userName.toLowerCase())
    })
}

/**
 * Orders by the name of each entry's wrapped device.
 */
fun List<DeviceData>?.sortDeviceDataByName(): List<DeviceData> {
    val userService: IUserService by ServiceProvider.fetch.instance()
    val locale = userService.locale

    return this?.sortedWith(Comparator { lhs, rhs ->
        Collator.getInstance(locale)
            .compare(lhs.device.name.toLowerCase(), rhs.device.name.toLowerCase())
    }) ?: emptyList()
}

fun List<Schedule>?.sortScheduleByName(): List<Schedule> {
    val userService: IUserService by ServiceProvider.fetch.instance()
    val locale = userService.locale

    // A null receiver yields a new mutable list here rather than emptyList.
    return this?.sortedWith(Comparator { lhs, rhs ->
        Collator.getInstance(locale)
            .compare(lhs.name.toLowerCase(), rhs.name.toLowerCase())
    }) ?: mutableListOf()
}

/**
 * Pairs each zone with a new mutable copy of its device list, so callers can add or remove devices
 * without touching the zone itself.
 */
val HouseModel.zonesWithSchedule: MutableList<Pair<HouseZoneModel, MutableList<HouseDeviceModel>>> get() {
    val list = mutableListOf<Pair<HouseZoneModel, MutableList<HouseDeviceModel>>>()
    this.zones.forEach { list.add(Pair(it, it.devices.toMutableList())) }
    return list
}

/**
 * The flag picks the measurement or configure request, for example Heater with true gives
 * MeasurementsHeater; Unknown or any other unlisted type throws.
 */
fun DeviceTypes.toActionId(measurement: Boolean = false): LocalRequestType = when(this) {
    DeviceTypes.HeaterBuiltIn -> if(measurement) LocalRequestType.MeasurementsHeaterBuiltIn else LocalRequestType.ConfigureHeaterBuiltIn
    DeviceTypes.Heater -> if(measurement) LocalRequestType.MeasurementsHeater else LocalRequestType.ConfigureHeater
    DeviceTypes.TemperatureSensor -> if(measurement) LocalRequestType.MeasurementsTemperatureSensor else LocalRequestType.ConfigureTemperatureSensor
    DeviceTypes.HeatThermostaticHeader -> if(measurement) LocalRequestType.MeasurementsHeatThermostaticHeader else LocalRequestType.ConfigureHeatThermostaticHeader
    DeviceTypes.WindowSensor -> if(measurement) LocalRequestType.MeasurementsWindowSensor else LocalRequestType.ConfigureWindowSensor
    else -> throw Exception("Device type of ${this.name} cannot be used as a api action id")
}

fun HouseModel.findDevices(predicate: (HouseDeviceModel) -> Boolean): List<HouseDeviceModel> {
    // Filters each zone with the predicate and appends matches, keeping zone order, then returns a
    // read-only copy.
    return this.zones.fold(mutableListOf<HouseDeviceModel>(), { acc, zone ->
        acc.addAll(zone.devices.filter(predicate))
        acc
    }).toList()
}

/**
 * Returns the first zone whose name matches ignoring case, or null when the house is null or
 * nothing matches.
 */
fun HouseModel?.findZone(name: String) = this?.zones?.firstOrNull { it.name.equals(name, true) }

fun HouseZoneModel.findDevice(serialNumber: String) =
    this.devices.firstOrNull { it.deviceIdentifier.equals(serialNumber, true) }

/**
 * Null results from a missing house, zone or device are indistinguishable to the caller.
 */
fun HouseModel?.findDevice(zoneName: String, serialNumber: String): HouseDeviceModel? {
    if (this == null) return null

    return findZone(zoneName)?.findDevice(serialNumber)
}

fun HouseModel?.findDevice(serialNumber: String): HouseDeviceModel? {
    if (this == null) return null

    // The return inside the lambda is non-local, so the first zone holding a case-insensitive
    // identifier match ends the whole search.
    this.zones.forEach { zone ->
        zone.findDevice(serialNumber)?.let { return it }
    }
    return null
}
