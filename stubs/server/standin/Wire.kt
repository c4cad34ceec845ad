/*
 * STAND-IN, not part of the app: JSON helpers the cloud and heater stand-ins share to read the
 * app's requests field by field.
 */
package standin

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

val wireJson = Json { ignoreUnknownKeys = true; encodeDefaults = true; isLenient = true }

/** A request that lacks a field or has one of the wrong kind. */
class BadRequest(message: String) : Exception(message)

private fun JsonObject.prim(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }

fun JsonObject.strOrNull(key: String): String? = prim(key)?.contentOrNull
fun JsonObject.str(key: String): String = strOrNull(key) ?: throw BadRequest("'$key' is required")
fun JsonObject.longOrNull(key: String): Long? = prim(key)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() }
fun JsonObject.long(key: String): Long = longOrNull(key) ?: throw BadRequest("'$key' must be a number")
fun JsonObject.int(key: String): Int = long(key).toInt()
fun JsonObject.dblOrNull(key: String): Double? = prim(key)?.doubleOrNull
fun JsonObject.dbl(key: String): Double = dblOrNull(key) ?: throw BadRequest("'$key' must be a number")
fun JsonObject.bool(key: String): Boolean = prim(key)?.booleanOrNull ?: throw BadRequest("'$key' must be true or false")
fun JsonObject.obj(key: String): JsonObject = this[key] as? JsonObject ?: throw BadRequest("'$key' must be an object")
fun JsonObject.arr(key: String): JsonArray = this[key] as? JsonArray ?: throw BadRequest("'$key' must be a list")
fun JsonElement.strings(): List<String> = (this as JsonArray).map { (it as JsonPrimitive).content }
