/*
 * Builds a DeviceTelemetry from a JSON object by reflection, looking up each mutable property
 * declared on the class by name in the JSON. Temperature fields are read as Celsius doubles and
 * passed through the temperature provider's denormalize before they are set. Other fields are set
 * according to their nullable String, Long, Int or Double type. Properties with no matching JSON
 * key keep their constructor values, except serialNumber, which is set from the argument.
 */
package com.garranex.mobile.core.providers.extensions

import com.garranex.mobile.core.api.models.telemetry.DeviceTelemetry
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.ITemperatureProvider
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty
import kotlin.reflect.full.createType
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.withNullability
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.kodein.di.generic.instance

object TelemetryConverter {

    private val temperatureProvider: ITemperatureProvider by ServiceProvider.fetch.instance()
    /**
     * Names of the properties whose JSON values are Celsius and must be converted to the user's
     * unit.
     */
    private val temperatureProperties = mutableListOf("temperature", "heaterTemperature")

    fun fromJObject(serialNumber: String, jObject: JsonObject): DeviceTelemetry {
        val result = DeviceTelemetry(serialNumber)
        // Only var properties declared directly on DeviceTelemetry are visited, so vals and
        // inherited properties are never set here.
        val properties = result::class.declaredMemberProperties.filterIsInstance<KMutableProperty<*>>()
        properties
            .forEach { property ->
                val value = jObject[property.name]
                if (value != null) {
                    // check if it needs to be converted
                    if (temperatureProperties.contains(property.name)) {
                        // If the value is not numeric, doubleOrNull gives null, and the !! throws,
                        // which ends the whole conversion.
                        val celsius = value.jsonPrimitive.doubleOrNull!!
                        val currentUnitTemp = temperatureProvider.denormalize(celsius)
                        property.setter.call(result, currentUnitTemp)
                    } else {
                        setValueInternal(property, result, value)
                    }
                } else if (property.name == "serialNumber") {
                    property.setter.call(result, serialNumber)
                }
            }

        return result
    }

    private fun setValueInternal(property: KMutableProperty<*>, result: DeviceTelemetry, value: JsonElement) {
        val returnType = property.returnType
        when {
            // A JSON string primitive's toString includes its surrounding quotes, so every double
            // quote is removed; the value "abc" becomes abc, and any quotes inside the text are
            // lost as well.
            returnType == getNullableType(String::class) -> property.setter.call(result, value.jsonPrimitive.toString().replace("\"", ""))
            // longOrNull, intOrNull and doubleOrNull yield null for content that does not match,
            // so the property is set to null. A property whose type matches none of the four
            // branches is left unchanged.
            returnType == getNullableType(Long::class) -> property.setter.call(result, value.jsonPrimitive.longOrNull)
            returnType == getNullableType(Int::class) -> property.setter.call(result, value.jsonPrimitive.intOrNull)
            returnType == getNullableType(Double::class) -> property.setter.call(result, value.jsonPrimitive.doubleOrNull)
        }
    }

    /**
     * Property types are compared against nullable types, so only String?, Long?, Int? and Double?
     * properties match; non-null properties of those classes do not.
     */
    private fun getNullableType(type: KClass<*>) =
        type.createType().withNullability(true)

}
