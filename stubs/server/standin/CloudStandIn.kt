/*
 * STAND-IN, not part of the app: the cloud API, one HTTP server on 127.0.0.1, in memory. It keeps
 * what the app sends (accounts, houses and their modifications, settings, locations,
 * notifications, reports) and answers from that, with the app's envelope: requests
 * {identifier, payload}, answers {payload, type, code} (type and code by enum name; errors as
 * AuthenticationFailure {reason}, ModelValidationError {errors} or UnexpectedException
 * {reason, messages}, as ResponseInterceptor reads them). Protected routes need a bearer token it
 * issued; an unknown or expired one gets a 401. Auth failures on the auth routes themselves are
 * 400s, so the app's refresh-on-401 path does not loop. Mail it would send (email confirmation,
 * password reset tokens) is printed to its log and kept in [mails]. Device commands change the
 * shared DeviceStore. Operator routes under /stub/: POST stub/notification, POST stub/expire-tokens.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.abs

/** An error answer: HTTP status, BaseResponseType name and its messages. */
class ApiError(val status: Int, val type: String, val messages: List<String>) : Exception(messages.joinToString())

fun invalid(message: String) = ApiError(400, "ModelValidationError", listOf(message))

@Serializable
data class UserSettings(var language: String = "en", var temperatureUnit: String = "Celsius", var timeFormat: String = "T24")

@Serializable
data class Notification(
    val id: String, val title: String, val body: String, val date: String,
    val deviceIdentifier: String? = null, val type: String, val needAcceptance: Boolean,
)

class Account(val id: Long, val email: String, var password: String, val external: String? = null) {
    var emailConfirmed = external != null
    var settings = UserSettings()
    var latitude: Double? = null
    var longitude: Double? = null
    var allowTracking = false
    val notificationTokens = mutableListOf<String>()
}

data class Mail(val to: String, val subject: String, val token: String)

class CloudStandIn(val devices: DeviceStore = DeviceStore(), private val log: (String) -> Unit = { println("[cloud] $it") }) {
    private class Session(val email: String, var expiresAt: Long)
    private class Call(val payload: JsonObject, val user: Account?) {
        val email get() = user!!.email
    }

    val accounts = LinkedHashMap<String, Account>()
    val houses = LinkedHashMap<String, House>()
    /** Per house: (level "house" | "zone" | "device", notification). */
    val notifications = HashMap<String, MutableList<Pair<String, Notification>>>()
    val reports = mutableListOf<JsonObject>()
    val mails = mutableListOf<Mail>()
    var tokenLifetimeSeconds = 3600L
    /** How many sessions were refreshed. */
    var refreshes = 0
    private var nextId = 1L
    private val sessions = HashMap<String, Session>()
    private val refreshTokens = HashMap<String, String>()
    private val resetTokens = HashMap<String, String>()
    private val confirmTokens = HashMap<String, String>()
    private val geocoded = HashMap<Pair<Double, Double>, List<String>>()
    private var server: HttpServer? = null
    val port: Int get() = server?.address?.port ?: -1

    /** Binds on loopback (0 = any free port); read the port from [port]. */
    fun start(port: Int = 0): CloudStandIn {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            start()
        }
        log("listening on http://127.0.0.1:${this.port}")
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    /** Makes every bearer token issued so far expired, so the app's next call gets a 401. */
    fun expireTokens(): Int = synchronized(devices.lock) {
        sessions.values.forEach { it.expiresAt = 0 }
        sessions.size
    }

    /**
     * Adds a notification to a house, as the cloud would; returns its id. The app shows zone-level
     * notifications in the zone holding their device, so those need a deviceIdentifier too.
     */
    fun addNotification(
        houseIdentifier: String, type: String, title: String, body: String,
        deviceIdentifier: String? = null, level: String = if (deviceIdentifier == null) "house" else "device",
        needAcceptance: Boolean = false,
    ): String = synchronized(devices.lock) {
        if (houseIdentifier !in houses) throw invalid("House '$houseIdentifier' does not exist.")
        if (level !in listOf("house", "zone", "device")) throw invalid("Level is house, zone or device.")
        val notification = Notification(UUID.randomUUID().toString(), title, body, utc(Date()), deviceIdentifier, type, needAcceptance)
        notifications.getOrPut(houseIdentifier) { mutableListOf() }.add(level to notification)
        log("notification ${notification.id} ($level, $type) added to house $houseIdentifier")
        notification.id
    }

    private val publicRoutes = setOf(
        "auth/register", "auth/external/register", "auth/signIn", "auth/external/signIn", "auth/refresh",
        "auth/resetPassword", "auth/confirmChangePassword", "auth/confirmEmail",
    )

    private val routes: Map<String, (Call) -> JsonElement> = mapOf(
        "POST auth/register" to ::register,
        "POST auth/external/register" to ::externalRegister,
        "POST auth/signIn" to ::signIn,
        "POST auth/external/signIn" to ::externalSignIn,
        "POST auth/refresh" to ::refresh,
        "POST auth/resetPassword" to ::resetPassword,
        "POST auth/confirmChangePassword" to ::confirmChangePassword,
        "POST auth/confirmEmail" to ::confirmEmail,
        "POST auth/changePassword" to ::changePassword,
        "POST house/topology" to { c -> buildJsonObject { put("houses", JsonArray(userHouses(c.email).map(::view))) } },
        "PUT house/topology" to { c -> buildJsonObject { put("houseTopology", modify(c.email, c.payload.str("type"), c.payload.obj("request"))?.let(::view) ?: JsonNull) } },
        "POST house/topology/sync" to ::sync,
        "POST house/notifications" to ::notificationsFor,
        "POST house/notifications/device/register" to { c ->
            c.user!!.notificationTokens.add(c.payload.str("registrationToken"))
            buildJsonObject { put("accepted", true) }
        },
        "POST house-device/status/telemetry/batch" to ::telemetryBatch,
        "POST house-device/status/telemetry/aggregate" to ::telemetryAggregate,
        "POST house-device/policy/already-registered" to { c ->
            val serial = c.payload.str("serialNumber")
            buildJsonObject { put("ok", houses.values.any { h -> h.devices().any { it.deviceIdentifier.equals(serial, true) } }) }
        },
        "POST house-device-control/common/check-4-updates" to { c ->
            val serial = c.payload.str("serialNumber")
            buildJsonObject { put("accepted", owns(c, serial) && devices.cloudDevice(serial).online) }
        },
        "POST house-device-control/common/check-awaiting-commands" to { c ->
            val serial = c.payload.str("serialNumber")
            buildJsonObject { put("awaitingCommandsCount", if (owns(c, serial)) devices.cloudDevice(serial).pending.size else 0) }
        },
        "POST house-device-control/common/standby" to { c -> command(c) { it.enabled = if (c.payload.bool("enable")) 1 else 0 } },
        "POST house-device-control/common/calibrate" to { c -> command(c) { it.calibrate = if (c.payload.bool("enable")) 1 else 0 } },
        "POST house-device-control/common/parental-control" to { c -> command(c) { it.parentalControl = if (c.payload.bool("enable")) 1 else 0 } },
        "POST house-device-control/common/dryer" to { c -> command(c) { it.setDryer(c.payload.bool("enable"), c.payload.long("durationSeconds")) } },
        "POST house-device-control/common/exit-manual-mode" to { c -> command(c) { it.exitManualMode() } },
        "POST house-device-control/temperature/coefficient" to { c -> command(c) { it.heatingCoefficient = c.payload.dbl("coefficient") } },
        "POST house-device-control/temperature" to ::temperature,
        "POST house-location/geo/reverse" to ::reverseGeocode,
        "POST house-location/geo/forward" to ::forwardGeocode,
        "POST house-location/weather" to ::weather,
        "PUT user-location" to { c ->
            c.user!!.apply { latitude = c.payload.dbl("latitude"); longitude = c.payload.dbl("longitude") }
            memberships(c.email).forEach { it.currentLocationLatitude = c.user.latitude; it.currentLocationLongitude = c.user.longitude }
            empty()
        },
        "PUT user-location/allow" to { c ->
            c.user!!.allowTracking = c.payload.bool("allowTracking")
            memberships(c.email).forEach { it.allowedLocationTracking = c.user.allowTracking }
            empty()
        },
        "GET users-settings" to { c -> buildJsonObject { put("userSettings", wireJson.encodeToJsonElement(c.user!!.settings)) } },
        "PUT users-settings" to { c ->
            c.user!!.settings = UserSettings(c.payload.str("language"), c.payload.str("temperatureUnit"), c.payload.str("timeFormat"))
            empty()
        },
        "POST users-settings/user-delete" to ::deleteUser,
        "POST report/mobile" to { c ->
            reports.add(c.payload)
            log("report from ${c.email}: ${c.payload}")
            buildJsonObject { put("success", true) }
        },
    )

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        val key = "${exchange.requestMethod} $path"
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val (status, answer) = try {
            val body = if (text.isBlank()) JsonObject(emptyMap()) else
                runCatching { wireJson.parseToJsonElement(text).jsonObject }.getOrElse { throw BadRequest("The body is not a JSON object.") }
            synchronized(devices.lock) {
                if (path.startsWith("stub/")) 200 to operator(key, body) else {
                    val route = routes[key] ?: throw ApiError(404, "UnexpectedException", listOf("No route for $key"))
                    val user = if (path in publicRoutes) null else authenticate(exchange)
                    200 to envelope(route(Call(body["payload"] as? JsonObject ?: JsonObject(emptyMap()), user)), "CommandsResponse", 200)
                }
            }
        } catch (e: ApiError) {
            e.status to error(e)
        } catch (e: BadRequest) {
            400 to error(invalid(e.message ?: "Bad request"))
        } catch (e: Exception) {
            500 to error(ApiError(500, "UnexpectedException", listOf("${e::class.simpleName}: ${e.message}")))
        }
        log("$key -> $status")
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        // The JDK server closes the connection the app asks to close, but does not say so; without
        // the header the client keeps it and sends its next request (a PUT is not retried) into it.
        if (exchange.requestHeaders.getFirst("Connection").equals("close", true)) exchange.responseHeaders.add("Connection", "close")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun envelope(payload: JsonElement, type: String, status: Int) = buildJsonObject {
        put("payload", payload)
        put("type", type)
        put("code", when (status) {
            200 -> "OK"; 400 -> "BadRequest"; 401 -> "Unauthorized"; 403 -> "Forbidden"; 404 -> "NotFound"; else -> "InternalServerError"
        })
    }

    private fun error(e: ApiError) = envelope(buildJsonObject {
        when (e.type) {
            "AuthenticationFailure" -> put("reason", e.messages.first())
            "ModelValidationError" -> put("errors", JsonArray(e.messages.map({ JsonPrimitive(it) })))
            else -> {
                put("reason", e.messages.first())
                put("messages", JsonArray(e.messages.map({ JsonPrimitive(it) })))
            }
        }
    }, e.type, e.status)

    private fun authenticate(exchange: HttpExchange): Account {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim().orEmpty()
        val session = sessions[token]?.takeIf { it.expiresAt > nowSeconds() }
        return session?.let { accounts[it.email.lowercase()] }
            ?: throw ApiError(401, "AuthenticationFailure", listOf("The access token is unknown or expired."))
    }

    private fun operator(key: String, body: JsonObject): JsonElement = when (key) {
        "POST stub/notification" -> buildJsonObject {
            put("id", addNotification(
                body.str("houseIdentifier"), body.str("type"), body.str("title"), body.str("body"), body.strOrNull("deviceIdentifier"),
                body.strOrNull("level") ?: if (body.strOrNull("deviceIdentifier") == null) "house" else "device",
                body["needAcceptance"]?.let { body.bool("needAcceptance") } ?: false,
            ))
        }
        "POST stub/expire-tokens" -> buildJsonObject { put("expired", expireTokens()) }
        else -> throw ApiError(404, "UnexpectedException", listOf("No route for $key"))
    }

    // --- auth

    private fun mail(to: String, subject: String, tokens: MutableMap<String, String>): String {
        val token = UUID.randomUUID().toString()
        tokens[token] = to.lowercase()
        mails.add(Mail(to, subject, token))
        log("MAIL to $to: $subject, token $token")
        return token
    }

    private fun identityErrors(vararg errors: Pair<String, String>?) = errors.filterNotNull()

    private fun registered(account: Account?, errors: List<Pair<String, String>>) = buildJsonObject {
        put("id", account?.id ?: 0)
        put("succeeded", account != null)
        putJsonArray("errors") { errors.forEach { (code, text) -> add(buildJsonObject { put("code", code); put("description", text) }) } }
    }

    private fun register(c: Call): JsonElement {
        val email = c.payload.str("email").trim()
        val password = c.payload.str("password")
        val errors = identityErrors(
            if (!Regex("[^@\\s]+@[^@\\s]+").matches(email)) "InvalidEmail" to "Email '$email' is invalid." else null,
            if (accounts.containsKey(email.lowercase())) "DuplicateUserName" to "User name '$email' is already taken." else null,
            if (password.length < 6) "PasswordTooShort" to "Passwords must be at least 6 characters." else null,
            if (password != c.payload.str("confirmPassword")) "PasswordMismatch" to "Passwords do not match." else null,
        )
        if (errors.isNotEmpty()) return registered(null, errors)
        val account = Account(nextId++, email, password).also { accounts[email.lowercase()] = it }
        mail(email, "confirm your email", confirmTokens)
        return registered(account, errors)
    }

    private fun externalKey(c: Call) = "${c.payload.str("provider")}:${c.payload.str("token")}"

    /** The stand-in cannot ask the provider, so the token itself names the external account. */
    private fun externalRegister(c: Call): JsonElement {
        val key = externalKey(c)
        if (accounts.values.any { it.external == key }) return registered(null, listOf("DuplicateUserName" to "This ${c.payload.str("provider")} account is already registered."))
        val token = c.payload.str("token")
        val email = if ('@' in token) token else "$token@${c.payload.str("provider").lowercase()}.external"
        if (accounts.containsKey(email.lowercase())) return registered(null, listOf("DuplicateUserName" to "User name '$email' is already taken."))
        val account = Account(nextId++, email, UUID.randomUUID().toString(), key).also { accounts[email.lowercase()] = it }
        return registered(account, emptyList())
    }

    private fun issueTokens(account: Account): JsonElement {
        val token = UUID.randomUUID().toString()
        val refreshToken = UUID.randomUUID().toString()
        sessions[token] = Session(account.email, nowSeconds() + tokenLifetimeSeconds)
        refreshTokens[refreshToken] = account.email.lowercase()
        return buildJsonObject { put("token", token); put("refreshToken", refreshToken); put("userName", account.email) }
    }

    private fun authFailure(reason: String) = ApiError(400, "AuthenticationFailure", listOf(reason))

    private fun signIn(c: Call): JsonElement {
        val account = accounts[c.payload.str("email").trim().lowercase()]
        if (account == null || account.external != null || account.password != c.payload.str("password")) throw authFailure("Invalid email or password.")
        return issueTokens(account)
    }

    private fun externalSignIn(c: Call): JsonElement {
        val key = externalKey(c)
        return issueTokens(accounts.values.firstOrNull { it.external == key } ?: throw authFailure("This external account is not registered."))
    }

    private fun refresh(c: Call): JsonElement {
        val email = refreshTokens[c.payload.str("refreshToken")]
        val account = accounts[email ?: ""]
        if (account == null || !email.equals(c.payload.str("userName"), true)) throw authFailure("The refresh token is invalid.")
        refreshTokens.remove(c.payload.str("refreshToken"))
        sessions.remove(c.payload.str("token"))
        refreshes++
        return issueTokens(account)
    }

    private fun resetPassword(c: Call): JsonElement {
        val account = accounts[c.payload.str("email").trim().lowercase()]
        if (account != null && account.external == null) mail(account.email, "reset your password", resetTokens)
        return JsonObject(emptyMap())
    }

    private fun confirmChangePassword(c: Call): JsonElement {
        val email = c.payload.str("userName").lowercase()
        val password = c.payload.str("password")
        val ok = resetTokens[c.payload.str("token")] == email && password.length >= 6 && accounts[email] != null
        if (ok) {
            resetTokens.remove(c.payload.str("token"))
            accounts[email]!!.password = password
        }
        return buildJsonObject { put("succeeded", ok) }
    }

    private fun confirmEmail(c: Call): JsonElement {
        val email = c.payload.str("email").lowercase()
        val ok = confirmTokens[c.payload.str("token")] == email && accounts[email] != null
        if (ok) {
            confirmTokens.remove(c.payload.str("token"))
            accounts[email]!!.emailConfirmed = true
        }
        return buildJsonObject { put("ok", ok) }
    }

    private fun changePassword(c: Call): JsonElement {
        val user = c.user!!
        val newPassword = c.payload.str("newPassword")
        val ok = user.external == null && user.password == c.payload.str("currentPassword") &&
            newPassword.length >= 6 && newPassword == c.payload.str("confirmNewPassword")
        if (ok) user.password = newPassword
        return buildJsonObject { put("succeeded", ok) }
    }

    private fun deleteUser(c: Call): JsonElement {
        val email = c.email
        accounts.remove(email.lowercase())
        sessions.values.removeIf { it.email.equals(email, true) }
        refreshTokens.values.removeIf { it == email.lowercase() }
        houses.values.forEach { h -> h.users.removeIf { it.userName.equals(email, true) } }
        houses.values.filter { it.users.isEmpty() }.map { it.identifier }.forEach { houses.remove(it); notifications.remove(it) }
        log("account $email deleted")
        return buildJsonObject { put("ok", true) }
    }

    // --- houses

    private fun userHouses(email: String) = houses.values.filter { it.has(email) }

    private fun memberships(email: String) = houses.values.flatMap { h -> h.users.filter { it.userName.equals(email, true) } }

    private fun userHouse(c: Call, id: String) = houses[id]?.takeIf { it.has(c.email) } ?: throw invalid("House '$id' does not exist.")

    private fun view(house: House): JsonElement = wireJson.encodeToJsonElement(house.copy(isEmpty = house.computeIsEmpty()))

    private fun empty() = buildJsonObject { put("dummy", JsonNull) }

    /** Applies the queued modifications in order, reporting each by its ack. */
    private fun sync(c: Call): JsonElement {
        val results = c.payload.arr("modifications").map { element ->
            val modification = element.jsonObject
            val request = modification.obj("requestPayload")
            val issue = try {
                modify(c.email, request.str("type"), request.obj("request"))
                null
            } catch (e: ApiError) {
                "Validation" to e.messages
            } catch (e: BadRequest) {
                "Validation" to listOf(e.message ?: "")
            } catch (e: Exception) {
                "Processing" to listOf("${e::class.simpleName}: ${e.message}")
            }
            buildJsonObject {
                put("ack", modification.int("ack"))
                if (issue == null) put("issue", JsonNull) else putJsonObject("issue") {
                    put("type", issue.first)
                    put("errors", JsonArray(issue.second.map({ JsonPrimitive(it) })))
                }
            }
        }
        val house = houses[c.payload.str("houseIdentifier")]?.takeIf { it.has(c.email) }
        return buildJsonObject {
            put("house", house?.let(::view) ?: JsonNull)
            put("state", "Synced")
            put("syncModifications", JsonArray(results))
        }
    }

    private fun notificationsFor(c: Call): JsonElement {
        val house = userHouse(c, c.payload.str("houseIdentifier"))
        val list = notifications.getOrPut(house.identifier) { mutableListOf() }
        (c.payload["notificationConfirmations"] as? JsonArray)?.forEach { element ->
            val confirmation = element.jsonObject
            val id = confirmation.str("notificationIdentifier")
            if (list.removeIf { it.second.id == id }) log("notification $id ${if (confirmation.bool("isAccepted")) "accepted" else "declined"} by ${c.email}")
        }
        fun level(name: String) = JsonArray(list.filter { it.first == name }.map { wireJson.encodeToJsonElement(it.second) })
        return buildJsonObject {
            putJsonObject("notification") {
                put("houseLevelNotifications", level("house"))
                put("zoneLevelNotifications", level("zone"))
                put("deviceLevelNotifications", level("device"))
            }
        }
    }

    // --- devices

    private fun owns(c: Call, serial: String) = userHouses(c.email).any { h -> h.devices().any { it.deviceIdentifier.equals(serial, true) } }

    /** A command for the request's device: applied now, or queued while the device is offline. */
    private fun command(c: Call, change: (DeviceState) -> Unit): JsonElement {
        val serial = c.payload.str("serialNumber")
        val owned = owns(c, serial)
        if (owned) log("$serial: command ${if (devices.deliver(serial, change)) "applied" else "queued"}")
        return buildJsonObject { put("accepted", owned) }
    }

    private fun temperature(c: Call): JsonElement {
        val configuration = c.payload.obj("configuration")
        val destination = c.payload.obj("destination")
        val zone = userHouse(c, destination.str("houseIdentifier")).zone(destination.str("zone"))
        val mode = listOf("Manual", "ManualWithTimer", "ManualScheduleAware").indexOf(configuration.str("changeMode"))
        if (mode < 0) throw invalid("Unknown change mode '${configuration.str("changeMode")}'.")
        val kelvin = configuration.dbl("temperature")
        val affected = zone.devices.filter { it.type in listOf("Heater", "HeaterBuiltIn", "HeatThermostaticHeader") }.map { it.deviceIdentifier }
        affected.forEach { serial -> devices.deliver(serial) { it.setManual(kelvin, mode, configuration.longOrNull("durationSeconds")) } }
        log("zone ${zone.name}: temperature $kelvin K, mode $mode for $affected")
        return buildJsonObject { put("affectedDevices", JsonArray(affected.map({ JsonPrimitive(it) }))) }
    }

    private fun telemetryBatch(c: Call): JsonElement {
        val house = userHouse(c, c.payload.str("houseIdentifier"))
        val reporting = house.devices().mapNotNull { devices[it.deviceIdentifier]?.takeIf { d -> d.online } }
        return buildJsonObject {
            putJsonArray("telemetry") {
                reporting.forEach { d -> add(buildJsonObject { put("serialNumber", d.serial); put("telemetry", d.telemetry()) }) }
            }
        }
    }

    /** Hourly averages over the zone's recorded readings within the filter's range. */
    private fun telemetryAggregate(c: Call): JsonElement {
        val zone = userHouse(c, c.payload.str("houseIdentifier")).zone(c.payload.str("zoneName"))
        val filter = c.payload.obj("filter")
        val from = parseUtc(filter.str("from"))
        val to = parseUtc(filter.str("to"))
        val samples = zone.devices.mapNotNull { devices[it.deviceIdentifier] }.flatMap { it.samples }.filter { it.time in from..to }
        val aggregates = samples.groupBy { it.time / 3600 * 3600 }.toSortedMap().map { (hour, group) ->
            val setPoints = group.mapNotNull { it.setPoint }
            val humidity = group.mapNotNull { it.humidity }
            buildJsonObject {
                put("timestamp", utc(Date(hour * 1000)))
                put("temperatureSetpoint", if (setPoints.isEmpty()) zone.setTemperature ?: 294.15 else setPoints.average())
                put("temperatureAmbient", group.map { it.temperature }.average())
                put("humidity", if (humidity.isEmpty()) JsonNull else JsonPrimitive(humidity.average()))
            }
        }
        return buildJsonObject { put("aggregates", JsonArray(aggregates)) }
    }

    // --- location: plain answers computed from the request

    private fun forwardGeocode(c: Call): JsonElement {
        val address = listOf(c.payload.str("street"), c.payload.str("city"), c.payload.str("country")).map { it.trim() }
        // Found when any of the three trimmed parts is non-blank. An all-blank address is not
        // found and answers 0, 0.
        val found = address.any { it.isNotEmpty() }
        // A real geocoder places an address where it lies. Here the point comes from a SHA-1
        // digest of the lowercased street|city|country instead, so the same address always gives
        // the same point and it marks no real place.
        val digest = MessageDigest.getInstance("SHA-1").digest(address.joinToString("|").lowercase().toByteArray())
        fun part(i: Int) = ((digest[i].toLong() and 0xff) shl 16) or ((digest[i + 1].toLong() and 0xff) shl 8) or (digest[i + 2].toLong() and 0xff)
        // part reads three digest bytes as an unsigned 24-bit number, 0 to 16,777,215. Taking it
        // modulo 1,200,000, subtracting 600,000 and dividing by 10,000 gives a latitude from -60.0
        // to 59.9999. The longitude below spans -180.0 to 179.9999 the same way.
        val latitude = if (found) (part(0) % 1_200_000 - 600_000) / 10_000.0 else 0.0
        val longitude = if (found) (part(3) % 3_600_000 - 1_800_000) / 10_000.0 else 0.0
        // The point is remembered so that reverseGeocode can return this address later.
        if (found) geocoded[latitude to longitude] = address
        return buildJsonObject { put("locationFound", found); put("latitude", latitude); put("longitude", longitude) }
    }

    /** An address geocoded at these coordinates before, else the coordinates themselves. */
    private fun reverseGeocode(c: Call): JsonElement {
        val latitude = c.payload.dbl("latitude")
        val longitude = c.payload.dbl("longitude")
        // Matches only within 1e-6 degrees, so only points that forwardGeocode produced here find
        // an address. A real reverse geocoder would resolve any point. Any other point gets empty
        // parts and its own coordinates as the formatted address, so 48.1, 11.5 gives "48.10000,
        // 11.50000".
        val address = geocoded.entries.firstOrNull { abs(it.key.first - latitude) < 1e-6 && abs(it.key.second - longitude) < 1e-6 }?.value
        val coordinates = String.format(Locale.ROOT, "%.5f, %.5f", latitude, longitude)
        return buildJsonObject {
            put("street", address?.get(0) ?: "")
            put("city", address?.get(1) ?: "")
            put("country", address?.get(2) ?: "")
            put("formattedAddress", address?.filter { it.isNotEmpty() }?.joinToString(", ") ?: coordinates)
        }
    }

    /** Warmer nearer the equator; day or night from the sun's hour at that longitude. */
    private fun weather(c: Call): JsonElement {
        val latitude = c.payload.dbl("latitude")
        val longitude = c.payload.dbl("longitude")
        // Computed rather than fetched from a weather service. nowSeconds()/3600 gives whole
        // hours, and longitude/15, rounded, adds one hour per 15 degrees east, so longitude 30
        // adds 2. floorMod keeps the result in 0..23 even when a western longitude makes the sum
        // negative.
        val solarHour = Math.floorMod(nowSeconds() / 3600 + Math.round(longitude / 15), 24L)
        return buildJsonObject {
            // Always true, since nothing is fetched that could fail.
            put("isSuccessful", true)
            // Kelvin, falling by 0.45 per degree of latitude from 303.15 at the equator and
            // rounded to one decimal, so latitude 11 gives 303.15 - 4.95 = 298.2.
            put("temperature", Math.round((303.15 - 0.45 * abs(latitude)) * 10) / 10.0)
            // 40 plus the whole part of |latitude| modulo 50, so the range is 40 to 89; latitude
            // 55.5 gives 40 + 5 = 45.
            put("humidity", 40 + (abs(latitude) % 50).toInt())
            // Day icon for solar hours 6 to 17 and night otherwise; only clear-sky icons are ever
            // returned.
            put("icon", if (solarHour in 6..17) "clear_day_2" else "clear_night_2")
        }
    }

    private fun utcFormat(pattern: String) = SimpleDateFormat(pattern, Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private fun utc(date: Date): String = utcFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(date)
    private fun parseUtc(text: String): Long = (runCatching { utcFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(text) }
        .recoverCatching { utcFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(text) }
        .getOrElse { throw invalid("'$text' is not a UTC date.") }).time / 1000
}
