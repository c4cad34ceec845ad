/*
 * STAND-IN, not part of the app: the simulated heaters' state, shared by the heater stand-in (the
 * devices on the local network) and the cloud stand-in's device-control and telemetry routes.
 * Temperatures are kelvin, as in the app's telemetry and schedules; times are epoch seconds.
 */
package standin

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.security.MessageDigest

fun nowSeconds(): Long = System.currentTimeMillis() / 1000

/** One telemetry reading, kept for the cloud's zone aggregates. */
data class Sample(val time: Long, val setPoint: Double?, val temperature: Double, val humidity: Int?)

/**
 * One device. The type is the number after '#' in the serial, as the app reads it: 1 heater,
 * 2 built-in heater, 3 thermostatic head, 4 temperature sensor, 5 window sensor.
 */
class DeviceState(val serial: String) {
    val type: Int = serial.split('#').getOrNull(1)?.toIntOrNull() ?: 0
    /**
     * The MAC is worked out from a SHA-1 of the serial, with a fixed 02 first byte, so the same
     * serial always gets the same address across runs; a real device reports the MAC of its own
     * network hardware.
     */
    val mac: String = MessageDigest.getInstance("SHA-1").digest(serial.toByteArray())
        .take(5).joinToString(":", prefix = "02:") { "%02X".format(it) }
    val heats get() = type == 1 || type == 2 || type == 3

    /** Answers discovery and commands on the home network (false while in access-point set-up). */
    var onHomeNetwork = true
    /** Reached by the cloud; commands sent through the cloud wait in [pending] while false. */
    var online = true
    val pending = mutableListOf<(DeviceState) -> Unit>()

    var fwVersion = "1.0.0"
    /**
     * Nothing in this class changes the room temperature: heating does not warm it, so isHeating
     * stays true for as long as the set point is above it. A real device's reading follows its
     * sensor.
     */
    var temperature = 293.15
    var humidity = 45
    var batteryLevel = 100
    var windowOpen = false
    /** One character per ErrorsFlag value, '1' when set. */
    var errorsFlag = "0".repeat(14)
    var setTemperature = 294.15
    /** 0 manual, 1 manual with timer, 2 manual until the next schedule point, 3 schedule. */
    var manualMode = 3
    var manualUntil: Long? = null
    var enabled = 1
    /** 0 off, 1 on, otherwise the epoch second it turns off. */
    var dryer = 0L
    var calibrate = 0
    var parentalControl = 0
    var heatingCoefficient = 1.0
    var powerCapabilities = 0
    var powerUsage = 0.0
    /** Pairs of (second of the UTC week from Monday 00:00, hundredths of a kelvin). */
    var schedule: List<Long> = emptyList()
    var zoneSensor: String? = null
    var groupedDevicesMac: List<String> = emptyList()
    var zoneDevicesMac: List<List<String>> = emptyList()
    var ssid: String? = null
    var securedHttp: Int? = null
    var apiPort: Int? = null
    var apiUrl: String? = null
    val samples = mutableListOf<Sample>()
    private var lastAdvance = nowSeconds()

    fun setManual(kelvin: Double, mode: Int, durationSeconds: Long?) {
        setTemperature = kelvin
        manualMode = mode
        manualUntil = if (mode == 1 && durationSeconds != null) nowSeconds() + durationSeconds else null
    }

    fun exitManualMode() {
        manualMode = 3
        manualUntil = null
    }

    fun setDryer(on: Boolean, durationSeconds: Long) {
        dryer = if (!on) 0 else if (durationSeconds > 0) nowSeconds() + durationSeconds else 1
    }

    /** The set point in force: the schedule's in schedule mode, else the manual one. */
    fun setPoint(now: Long = nowSeconds()): Double {
        if (manualMode != 3 || schedule.size < 2) return setTemperature
        val week = Math.floorMod(now - 4 * 86400L, 7 * 86400L) // 1970-01-05 was a Monday
        val points = schedule.chunked(2).filter { it.size == 2 }
        val current = points.lastOrNull { it[0] <= week } ?: points.last()
        return current[1] / 100.0
    }

    fun isHeating(now: Long = nowSeconds()) = heats && enabled == 1 && temperature < setPoint(now)

    /** Runs the clocks: timers that ran out, and the energy used while heating. */
    fun advance(now: Long = nowSeconds()) {
        // Energy is the nominal powerCapabilities times the heating time, not a metered figure:
        // 1000 W heating for 3600 s adds 1000 * 3600 / 3600 / 1000 = 1.0.
        if (isHeating(now)) powerUsage += powerCapabilities * (now - lastAdvance) / 3600.0 / 1000.0
        lastAdvance = now
        if (manualUntil != null && now >= manualUntil!!) exitManualMode()
        if (dryer > 1 && now >= dryer) dryer = 0
    }

    /** Telemetry with DeviceTelemetry's field names; each reading is also recorded. */
    fun telemetry(): JsonObject {
        val now = nowSeconds()
        advance(now)
        val hasHumidity = type == 3 || type == 4
        samples.add(Sample(now, if (heats) setPoint(now) else null, temperature, if (hasHumidity) humidity else null))
        if (samples.size > 10_000) samples.removeAt(0)
        return buildJsonObject {
            put("serialNumber", serial)
            put("fwVersion", fwVersion)
            put("timestamp", now)
            put("errorsFlag", errorsFlag)
            put("temperature", temperature)
            if (hasHumidity) put("humidity", humidity)
            if (type == 3 || type == 4 || type == 5) put("batteryLevel", batteryLevel)
            if (type == 5) put("state", if (windowOpen) 1 else 0)
            if (heats) {
                // This reading is made up: it reports at least 318.15 K while heating and the room
                // temperature otherwise, unlike a real heater, whose sensor measures its element.
                put("heaterTemperature", if (isHeating(now)) maxOf(temperature, 318.15) else temperature)
                put("isEnabled", enabled)
                put("isDryerOn", dryer)
                put("isCalibrateOn", calibrate)
                put("isParentalControlOn", parentalControl)
                put("isHeating", if (isHeating(now)) 1 else 0)
                put("heatingCoefficient", heatingCoefficient)
                put("manualMode", manualMode)
                put("powerUsage", Math.round(powerUsage * 1000) / 1000.0)
            }
        }
    }
}

/**
 * The devices the stand-ins simulate, by serial (case-insensitive). Every read and change of a
 * device goes through [lock]; the cloud stand-in takes the same lock for its own state.
 */
class DeviceStore(serials: Collection<String> = emptyList(), setupSerials: Collection<String> = emptyList()) {
    val lock = Any()
    private val devices = LinkedHashMap<String, DeviceState>()

    init {
        serials.forEach { add(it) }
        setupSerials.forEach { add(it).apply { onHomeNetwork = false; online = false } }
    }

    fun add(serial: String): DeviceState = synchronized(lock) {
        devices.getOrPut(serial.trim().lowercase()) { DeviceState(serial.trim()) }
    }

    operator fun get(serial: String): DeviceState? = synchronized(lock) { devices[serial.trim().lowercase()] }

    fun byMac(mac: String): DeviceState? = synchronized(lock) { devices.values.firstOrNull { it.mac.equals(mac, true) } }

    fun all(): List<DeviceState> = synchronized(lock) { devices.values.toList() }

    /** The device as the cloud sees it: one it does not simulate has never connected (offline). */
    fun cloudDevice(serial: String): DeviceState = synchronized(lock) {
        devices.getOrPut(serial.trim().lowercase()) {
            DeviceState(serial.trim()).apply { onHomeNetwork = false; online = false }
        }
    }

    /** Applies a cloud command now if the device is online, else queues it. Returns true if applied. */
    fun deliver(serial: String, command: (DeviceState) -> Unit): Boolean = synchronized(lock) {
        val device = cloudDevice(serial)
        if (device.online) command(device) else device.pending.add(command)
        device.online
    }

    /** Brings a device on or off line; coming online it runs the commands the cloud queued. */
    fun setOnline(serial: String, online: Boolean) = synchronized(lock) {
        val device = add(serial)
        device.online = online
        if (online) {
            device.pending.forEach { it(device) }
            device.pending.clear()
        }
    }
}
