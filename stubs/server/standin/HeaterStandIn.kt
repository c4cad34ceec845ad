/*
 * STAND-IN, not part of the app: the heaters on the local network, on 127.0.0.1 only.
 * - UDP discovery: a DeviceConfigurationRequest frame is answered, to the sender's address and the
 *   frame's channel port, with one DeviceConfigurationResponse per device on the home network
 *   (all, or those among the frame's recipients), carrying device-endpoint and device-mac.
 * - TCP commands: one JSON request (an ILocalRequest, sent without terminator), one LocalResponse
 *   with the device's telemetry, then close. The same listener serves the access-point set-up
 *   (SetSecureCommunication, SetApiPort, ConfigureNetwork); after ConfigureNetwork the device
 *   joins the home network and answers discovery.
 */
package standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class HeaterStandIn(val devices: DeviceStore, private val log: (String) -> Unit = { println("[heater] $it") }) {
    val host: InetAddress = InetAddress.getLoopbackAddress()
    private var udp: DatagramSocket? = null
    private var tcp: ServerSocket? = null
    val udpPort: Int get() = udp?.localPort ?: -1
    val tcpPort: Int get() = tcp?.localPort ?: -1

    /** Binds both listeners on loopback (0 = any free port); read the ports from [udpPort] and [tcpPort]. */
    fun start(udpPort: Int = 0, tcpPort: Int = 0): HeaterStandIn {
        val udpSocket = DatagramSocket(InetSocketAddress(host, udpPort)).also { udp = it }
        val tcpSocket = ServerSocket(tcpPort, 50, host).also { tcp = it }
        thread(isDaemon = true, name = "heater-discovery") { discoveryLoop(udpSocket) }
        thread(isDaemon = true, name = "heater-commands") { commandLoop(tcpSocket) }
        log("discovery on udp ${host.hostAddress}:${this.udpPort}, commands on tcp ${host.hostAddress}:${this.tcpPort}, " +
            "devices ${devices.all().map { it.serial + if (it.onHomeNetwork) "" else " (set-up)" }}")
        return this
    }

    fun stop() {
        udp?.close()
        tcp?.close()
    }

    private fun discoveryLoop(socket: DatagramSocket) {
        val buffer = ByteArray(65535)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try { socket.receive(packet) } catch (e: IOException) { break }
            try {
                val frame = wireJson.parseToJsonElement(String(packet.data, packet.offset, packet.length)).jsonObject
                if (frame.strOrNull("_terma_message_type") != "DeviceConfigurationRequest") continue
                val recipients = (frame["_terma_message_recipients"] as? JsonArray)?.strings().orEmpty().map { it.trim().lowercase() }
                val channel = frame.longOrNull("_terma_message_channel")?.toInt()?.takeIf { it > 0 } ?: packet.port
                val answering = synchronized(devices.lock) {
                    devices.all().filter { it.onHomeNetwork && (recipients.isEmpty() || it.serial.lowercase() in recipients) }
                }
                for (device in answering) {
                    val reply = buildJsonObject {
                        put("_terma_message_identifier", frame.str("_terma_message_identifier"))
                        put("_terma_message_type", "DeviceConfigurationResponse")
                        put("_terma_message_sender", host.hostAddress)
                        putJsonObject("_terma_message_payload") {
                            putJsonArray("parameters") {
                                // Every simulated device gives the same loopback address as its
                                // endpoint. Commands for all of them therefore reach this one TCP
                                // listener, and handle tells them apart by the request's serial.
                                // Real devices each answer with their own address.
                                addJsonObject { put("name", "device-endpoint"); put("value", host.hostAddress) }
                                addJsonObject { put("name", "device-mac"); put("value", device.mac) }
                            }
                        }
                        put("_terma_message_device_identifier", device.serial)
                    }.toString().toByteArray()
                    socket.send(DatagramPacket(reply, reply.size, packet.address, channel))
                }
                log("discovery for ${recipients.ifEmpty { listOf("all") }}: answered ${answering.map { it.serial }} on port $channel")
            } catch (e: Exception) {
                log("discovery: frame ignored (${e.message})")
            }
        }
    }

    private fun commandLoop(server: ServerSocket) {
        while (!server.isClosed) {
            val socket = try { server.accept() } catch (e: IOException) { break }
            thread(isDaemon = true, name = "heater-command") { socket.use { serve(it) } }
        }
    }

    private fun serve(socket: Socket) {
        socket.soTimeout = 10_000
        val text = try { readJsonObject(socket.getInputStream().buffered()) } catch (e: IOException) { null } ?: return
        val reply = try {
            synchronized(devices.lock) { handle(wireJson.parseToJsonElement(text).jsonObject) }
        } catch (e: Exception) {
            log("command rejected (${e.message}): $text")
            localResponse(null)
        }
        socket.getOutputStream().apply { write(reply.toString().toByteArray()); flush() }
    }

    /** One JSON object from the stream: the app sends it with no terminator and keeps the stream open. */
    private fun readJsonObject(input: InputStream): String? {
        val out = ByteArrayOutputStream()
        var depth = 0
        var inString = false
        var escaped = false
        while (true) {
            val b = input.read()
            if (b < 0) return null
            out.write(b)
            val c = b.toChar()
            when {
                escaped -> escaped = false
                inString -> if (c == '\\') escaped = true else if (c == '"') inString = false
                c == '"' -> inString = true
                c == '{' -> depth++
                c == '}' -> if (--depth == 0) return out.toString(Charsets.UTF_8)
            }
        }
    }

    /** The command is told apart by its fields, as several share one actionId (the device type's). */
    private fun handle(r: JsonObject): JsonObject {
        val device = devices[r.str("serial")]
            ?: return localResponse(null).also { log("command for unknown device ${r.strOrNull("serial")}") }
        val done = when {
            "ssid" in r -> {
                device.ssid = r.str("ssid")
                device.onHomeNetwork = true
                devices.setOnline(device.serial, true)
                "configure network '${device.ssid}': joined the home network"
            }
            "setSecuredHttp" in r -> "secure communication ${r.int("setSecuredHttp").also { device.securedHttp = it }}"
            "apiPort" in r -> {
                device.apiPort = r.int("apiPort")
                device.apiUrl = r.strOrNull("apiUrl")
                "api ${device.apiUrl}:${device.apiPort}"
            }
            "setTemperature" in r -> {
                device.setManual(r.long("setTemperature") / 100.0, r.int("manualMode"), r.longOrNull("manualTimer"))
                "temperature ${device.setTemperature} K, manual mode ${device.manualMode}"
            }
            "schedule" in r -> {
                device.schedule = r.arr("schedule").map { (it as JsonPrimitive).long }
                if (r.longOrNull("exitManualMode") == 1L) device.exitManualMode()
                "schedule of ${device.schedule.size / 2} points"
            }
            "exitManualMode" in r -> "exit manual mode".also { device.exitManualMode() }
            "enable" in r -> "enabled ${r.int("enable").also { device.enabled = it }}"
            "dryer" in r -> {
                device.setDryer(r.int("dryer") == 1, r.long("dryerTimer"))
                "dryer ${device.dryer}"
            }
            "parentalControl" in r -> "parental control ${r.int("parentalControl").also { device.parentalControl = it }}"
            "calibrate" in r -> "calibrate ${r.int("calibrate").also { device.calibrate = it }}"
            "zoneWeight" in r -> "heating coefficient ${r.dbl("zoneWeight").also { device.heatingCoefficient = it }}"
            "powerCapabilities" in r -> "power ${r.int("powerCapabilities").also { device.powerCapabilities = it }} W"
            "zoneSensor" in r -> "zone sensor ${r.strOrNull("zoneSensor").also { device.zoneSensor = it }}"
            "groupedDevicesMac" in r -> "group ${r.arr("groupedDevicesMac").strings().also { device.groupedDevicesMac = it }}"
            "zoneDevicesMac" in r -> "zone devices ${r.arr("zoneDevicesMac").map { it.strings() }.also { device.zoneDevicesMac = it }}"
            "mac" in r -> {
                // DeviceTelemetryFetchCommand: a device relays the telemetry of another, by MAC
                val other = devices.byMac(r.str("mac")) ?: return localResponse(null)
                log("${device.serial}: telemetry of ${other.serial}")
                return localResponse(other.telemetry())
            }
            else -> "telemetry"
        }
        log("${device.serial}: $done")
        return localResponse(device.telemetry())
    }

    private fun localResponse(telemetry: JsonObject?) = buildJsonObject {
        put("errorCode", if (telemetry == null) "InvalidDevice" else "None")
        put("telemetry", telemetry ?: JsonNull)
    }
}
