/*
 * Holds the one kotlinx.serialization setup the app uses and the JsonConvert codec built on it.
 * JsonConvertConfig sets the flags, and every other builder function, lambda and object here only
 * re-applies it, so any Json made from them behaves the same. JsonConvert.json is built once and
 * used by all its methods: writing picks the serializer of the value's runtime class, and the
 * async variants run the same work on Dispatchers.Default while the caller suspends.
 */
package com.garranex.mobile.core.providers.extensions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer
import kotlinx.serialization.decodeFromString
import kotlin.reflect.KClass

/**
 * Settings shared by every Json instance of the app: unknown keys are skipped, defaults are
 * written, so the API and the storage always see every field.
 */
fun JsonBuilder.JsonConvertConfig() {
    ignoreUnknownKeys = true
    encodeDefaults = true
    // isLenient accepts input that strict JSON would reject, such as unquoted keys and string
    // values.
    isLenient = true
    // A null for a non-null field, or an unknown enum name, is replaced by the field's default
    // where the field declares one.
    coerceInputValues = true
    // Maps whose keys are objects are written as one array of alternating keys and values instead
    // of failing.
    allowStructuredMapKeys = true
}

/**
 * Settings used to read API responses; the same as [JsonConvertConfig].
 */
fun JsonBuilder.JsonConvertDeserializeAsyncConfig() = JsonConvertConfig()

/**
 * The shared settings as a builder action, for `Json(builderAction = ...)`.
 */
val JsonConvertDeserializeAsyncLambda: JsonBuilder.() -> Unit = { JsonConvertConfig() }

/**
 * The shared settings as a builder action, for `Json(builderAction = ...)`.
 */
val JsonConvertDeserializeConfig: JsonBuilder.() -> Unit = { JsonConvertConfig() }

/**
 * Applies the shared settings to the given builder.
 */
object JsonConvertBuilder {
    /**
     * Lets JsonConvertBuilder(builder) be called like a function.
     */
    operator fun invoke(builder: JsonBuilder) = builder.JsonConvertConfig()
}

/**
 * The app's JSON codec over kotlinx.serialization, for API bodies, storage and saved state.
 */
object JsonConvert {

    /**
     * Built on first access to JsonConvert; every method shares this instance and its
     * serializersModule.
     */
    val json = Json { JsonConvertConfig() }

    /**
     * Serializer of the object's own class, so a request passed as its base type is written with
     * all its fields; the declared one for values such as collections.
     */
    @OptIn(InternalSerializationApi::class)
    @Suppress("UNCHECKED_CAST")
    fun <T> serializerFor(obj: T, declared: KSerializer<T>): KSerializer<T> =
        obj?.let { runCatching { (it as Any)::class.serializer() as KSerializer<T> }.getOrNull() } ?: declared

    /**
     * A null obj keeps the serializer resolved from T, since serializerFor only looks at the class
     * of a non-null value.
     */
    inline fun <reified T> serialize(obj: T): String =
        json.encodeToString(serializerFor(obj, json.serializersModule.serializer()), obj)

    /**
     * Runs serialize on Dispatchers.Default, so encoding a large object does not occupy the
     * caller's thread.
     */
    suspend inline fun <reified T> serializeAsync(obj: T): String =
        withContext(Dispatchers.Default) { serialize(obj) }

    /**
     * Throws a SerializationException when the text does not fit T, even with the lenient
     * settings.
     */
    inline fun <reified T> deserialize(input: String): T = json.decodeFromString(input)

    /**
     * Same decoding as deserialize, moved to Dispatchers.Default.
     */
    suspend inline fun <reified T> deserializeAsync(input: String): T =
        withContext(Dispatchers.Default) { deserialize<T>(input) }

    /**
     * For callers that have only a KClass at runtime; the lookup throws for a class without a
     * generated serializer.
     */
    @OptIn(InternalSerializationApi::class)
    suspend fun <T : Any> deserializeAsync(input: String, clazz: KClass<T>): T =
        withContext(Dispatchers.Default) { json.decodeFromString(clazz.serializer(), input) }

    /**
     * Reads a record written by [serialize] to the storage.
     */
    inline fun <reified T> deserializeStorage(input: String): T = deserialize(input)

    /**
     * The `type` of a response envelope, or null when the text has none.
     */
    fun getErrorType(input: String): String? =
        (json.parseToJsonElement(input) as? JsonObject)?.get("type")?.jsonPrimitive?.contentOrNull
}
