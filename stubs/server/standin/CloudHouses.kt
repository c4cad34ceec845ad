/*
 * STAND-IN, not part of the app: the cloud stand-in's houses, in the JSON shape of the app's
 * HouseModel (enums by name, temperatures in kelvin), and how each HouseModificationRequestType
 * changes a stored house. Schedule days are kept as the app sends them.
 */
package standin

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

@Serializable
data class House(
    var identifier: String,
    var name: String,
    var timeZone: String,
    var isEmpty: Boolean? = null,
    var configuration: HouseConfiguration,
    var users: MutableList<HouseUser>,
    var zones: MutableList<Zone>,
    var schedules: MutableList<Schedule>,
    var location: Location? = null,
)

@Serializable
data class HouseConfiguration(
    var workingMode: String = "Balance",
    var smartLocalization: Boolean = false,
    var holidayMode: Boolean = false,
    var notifyAboutLowBatteryState: Boolean = true,
    var notifyAboutOpenWindow: Boolean = true,
    var notifyAboutMissingTemperatureSensor: Boolean = true,
    var notifyAboutScheduleStart: Boolean = false,
    var locationHouseRangeInMeters: Double = 500.0,
)

@Serializable
data class HouseUser(
    var userName: String,
    var role: String,
    var currentLocationLatitude: Double? = null,
    var currentLocationLongitude: Double? = null,
    var allowedLocationTracking: Boolean,
)

@Serializable
data class Zone(
    var name: String,
    var icon: String,
    var devices: MutableList<Device>,
    var standBy: Boolean,
    var smartLocalizationTemperature: Double,
    var holidayModeTemperature: Double,
    var setTemperature: Double? = null,
    var schedule: Schedule,
)

@Serializable
data class Device(
    var deviceIdentifier: String,
    var name: String,
    var mac: String,
    var heatingPowerCapabilities: Double? = null,
    var isZoneTemperatureSensor: Boolean? = null,
    var type: String,
    var groupId: String? = null,
)

@Serializable
data class Schedule(var name: String, var default: Boolean, var days: JsonArray, var scheduleType: String)

@Serializable
data class Location(
    var latitude: Double? = null,
    var longitude: Double? = null,
    var streetAddress: String? = null,
    var city: String? = null,
    var country: String? = null,
)

val deviceTypeNames = listOf("Unknown", "Heater", "HeaterBuiltIn", "HeatThermostaticHeader", "TemperatureSensor", "WindowSensor")

fun House.has(email: String) = users.any { it.userName.equals(email, true) }
fun House.devices() = zones.flatMap { it.devices }
fun House.findZone(name: String) = zones.firstOrNull { it.name.equals(name, true) }
fun House.zone(name: String) = findZone(name) ?: throw invalid("Zone '$name' does not exist.")
fun House.schedule(name: String) = schedules.firstOrNull { it.name.equals(name, true) } ?: throw invalid("Schedule '$name' does not exist.")
val House.defaultSchedule get() = schedules.first { it.default }

/**
 * Whether nobody is home, for smart localization: null unless the house has coordinates and some
 * user shares a location; true when every such user is farther than the configured range.
 */
fun House.computeIsEmpty(): Boolean? {
    val lat = location?.latitude ?: return null
    val lon = location?.longitude ?: return null
    val tracked = users.filter { it.allowedLocationTracking && it.currentLocationLatitude != null && it.currentLocationLongitude != null }
    if (tracked.isEmpty()) return null
    return tracked.all { distanceMeters(lat, lon, it.currentLocationLatitude!!, it.currentLocationLongitude!!) > configuration.locationHouseRangeInMeters }
}

private fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
    return 6_371_000 * 2 * atan2(sqrt(a), sqrt(1 - a))
}

/** Five slots a day, every day, as the app's own default schedule. */
fun defaultScheduleDays(): JsonArray = buildJsonArray {
    val slots = listOf(
        Triple(0 to 0, 6 to 0, 289.15), Triple(6 to 0, 8 to 0, 294.15), Triple(8 to 0, 17 to 0, 291.15),
        Triple(17 to 0, 23 to 0, 294.15), Triple(23 to 0, 23 to 59, 289.15),
    )
    for (day in listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")) {
        for ((from, to, temperature) in slots) addJsonObject {
            put("day", day)
            putJsonObject("entry") {
                put("temperature", temperature)
                putJsonObject("from") { put("hours", from.first); put("minutes", from.second) }
                putJsonObject("to") { put("hours", to.first); put("minutes", to.second) }
                putJsonObject("options") { put("isHeating", true) }
            }
        }
    }
}

/**
 * Applies one modification (the type's name and its request object) for [email]. Returns the
 * changed house, or null when it was deleted. A rejected modification throws before it changes
 * anything.
 */
fun CloudStandIn.modify(email: String, type: String, r: JsonObject): House? {
    if (type == "CreateHouse") {
        val name = r.str("name").trim()
        if (name.isEmpty()) throw invalid("A house needs a name.")
        val account = accounts[email.lowercase()]
        val user = HouseUser(email, "Master", account?.latitude, account?.longitude, account?.allowTracking ?: false)
        val location = Location(r.dblOrNull("latitude"), r.dblOrNull("longitude"), r.strOrNull("streetAddress"), r.strOrNull("city"), r.strOrNull("country"))
        val house = House(
            UUID.randomUUID().toString(), name, r.str("timeZone"), null, HouseConfiguration(), mutableListOf(user), mutableListOf(),
            mutableListOf(Schedule("Default", true, defaultScheduleDays(), "AllWeek")), location.takeIf { it != Location() },
        )
        houses[house.identifier] = house
        return house
    }
    val id = r.str("houseIdentifier")
    val house = houses[id]?.takeIf { it.has(email) } ?: throw invalid("House '$id' does not exist.")
    when (type) {
        "DeleteHouse" -> {
            houses.remove(id)
            notifications.remove(id)
            return null
        }
        "AttachHouseUser" -> {
            val account = accounts[r.str("userIdentifier").lowercase()] ?: throw invalid("User '${r.str("userIdentifier")}' does not exist.")
            if (house.has(account.email)) throw invalid("User '${account.email}' already belongs to the house.")
            house.users.add(HouseUser(account.email, "Slave", account.latitude, account.longitude, account.allowTracking))
        }
        "DetachHouseUser" -> {
            if (!house.users.removeIf { it.userName.equals(r.str("userIdentifier"), true) }) throw invalid("User '${r.str("userIdentifier")}' is not in the house.")
        }
        "AttachHouseZone" -> {
            val name = r.str("houseZoneName").trim()
            if (name.isEmpty() || house.findZone(name) != null) throw invalid("Zone name '$name' is empty or taken.")
            house.zones.add(Zone(name, r.str("houseZoneIcon"), mutableListOf(), false, 294.15, 294.15, 294.15, house.defaultSchedule.copy()))
        }
        "UpdateHouseZone" -> {
            val zone = house.zone(r.str("houseZoneName"))
            val change = r.obj("change")
            val newName = change.str("houseZoneName").trim()
            if (newName.isEmpty() || house.zones.any { it !== zone && it.name.equals(newName, true) }) throw invalid("Zone name '$newName' is empty or taken.")
            zone.name = newName
            zone.icon = change.str("houseZoneIcon")
            zone.standBy = change.bool("standBy")
            zone.setTemperature = change.dblOrNull("setTemperature")
            zone.smartLocalizationTemperature = change.dbl("smartLocalizationTemperature")
            zone.holidayModeTemperature = change.dbl("holidayModeTemperature")
        }
        "DetachHouseZone" -> house.zones.remove(house.zone(r.str("houseZoneName")))
        "AttachHouseZoneDevice" -> {
            val zone = house.zone(r.str("houseZoneName"))
            val serial = r.str("serialNumber").trim()
            val typeId = serial.split('#').getOrNull(1)?.toIntOrNull()
            if (typeId == null || typeId !in 1 until deviceTypeNames.size) throw invalid("Serial number '$serial' names no device type.")
            if (houses.values.any { it !== house && it.devices().any { d -> d.deviceIdentifier.equals(serial, true) } }) {
                throw invalid("Device '$serial' is registered in another house.")
            }
            house.zones.forEach { z -> z.devices.removeIf { it.deviceIdentifier.equals(serial, true) } }
            val type = deviceTypeNames[typeId]
            zone.devices.add(Device(serial, r.str("deviceName"), devices.cloudDevice(serial).mac,
                r.longOrNull("heatingPowerCapabilities")?.toDouble(), type == "TemperatureSensor", type))
        }
        "UpdateHouseZoneDevice" -> {
            val serial = r.str("serialNumber")
            val device = house.devices().firstOrNull { it.deviceIdentifier.equals(serial, true) } ?: throw invalid("Device '$serial' is not in the house.")
            val change = r.obj("change")
            device.name = change.str("deviceName")
            device.heatingPowerCapabilities = change.longOrNull("heatingPowerCapabilities")?.toDouble()
        }
        "DetachHouseZoneDevice" -> {
            val serial = r.str("serialNumber")
            if (!house.zones.map { z -> z.devices.removeIf { it.deviceIdentifier.equals(serial, true) } }.any { it }) throw invalid("Device '$serial' is not in the house.")
        }
        "ScheduleCreate" -> {
            val name = r.str("name").trim()
            if (name.isEmpty() || house.schedules.any { it.name.equals(name, true) }) throw invalid("Schedule name '$name' is empty or taken.")
            house.schedules.add(Schedule(name, false, r.arr("days"), r.str("scheduleType")))
        }
        "ScheduleDelete" -> {
            val schedule = house.schedule(r.str("name"))
            if (schedule.default) throw invalid("The default schedule cannot be deleted.")
            house.zones.filter { it.schedule.name.equals(schedule.name, true) }.forEach { it.schedule = house.defaultSchedule.copy() }
            house.schedules.remove(schedule)
        }
        "ScheduleUpdate" -> {
            val schedule = house.schedule(r.str("name"))
            val change = r.obj("change")
            val newName = change.str("name").trim()
            if (newName.isEmpty() || house.schedules.any { it !== schedule && it.name.equals(newName, true) }) throw invalid("Schedule name '$newName' is empty or taken.")
            val zones = house.zones.filter { it.schedule.name.equals(schedule.name, true) }
            schedule.name = newName
            schedule.days = change.arr("days")
            schedule.scheduleType = change.str("scheduleType")
            zones.forEach { it.schedule = schedule.copy() }
        }
        "ScheduleZoneAdd" -> house.zone(r.str("zone")).schedule = house.schedule(r.str("name")).copy()
        "ScheduleZoneRemove" -> house.zone(r.str("zone")).schedule = house.defaultSchedule.copy()
        "GroupDevices" -> {
            val serials = r.arr("destinationDevices").strings()
            val members = serials.map { s -> house.devices().firstOrNull { it.deviceIdentifier.equals(s, true) } ?: throw invalid("Device '$s' is not in the house.") }
            members.forEach { it.groupId = r.strOrNull("groupId") }
        }
        "UpdateHouseConfiguration" -> house.configuration = HouseConfiguration(
            r.str("workingMode"), r.bool("smartLocalization"), r.bool("holidayMode"), r.bool("notifyAboutLowBatteryState"),
            r.bool("notifyAboutOpenWindow"), r.bool("notifyAboutMissingTemperatureSensor"), r.bool("notifyAboutScheduleStart"),
            r.dbl("locationHouseRangeInMeters"),
        )
        "UpdateHouseInfo" -> house.location = Location(
            r.dblOrNull("latitude"), r.dblOrNull("longitude"), r.strOrNull("streetAddress"), r.strOrNull("city"), r.strOrNull("country"),
        )
        else -> throw invalid("Unknown modification type '$type'.")
    }
    return house
}
