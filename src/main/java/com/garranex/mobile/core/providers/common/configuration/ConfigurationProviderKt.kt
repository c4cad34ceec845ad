/*
 * Converts raw configuration values to a requested type by turning them into strings and parsing
 * them by the reified type, with one overload per kind of key.
 */
@file:JvmName("ConfigurationProviderKt")

package com.garranex.mobile.core.providers.common.configuration

import com.garranex.mobile.core.providers.common.configuration.models.ConfigurationOption

inline fun <reified TType> IConfigurationProvider.get(option: ConfigurationOption): TType {
    val value = getConfiguration(option.name).toString()

    // "42" parses to 42 for Int, and Boolean gives true only for "true" in any case; non-numeric
    // text throws for Int or Long.
    return when (TType::class) {
        Int::class -> value.toInt()
        Long::class -> value.toLong()
        Boolean::class -> value.toBoolean()
        String::class -> value as TType
        else -> throw Exception("Method not implemented for type ${TType::class.simpleName}")
    } as TType
}

inline fun <reified TType> IConfigurationProvider.get(name: String): TType {
    val value = getConfiguration(name).toString()

    return when (TType::class) {
        Int::class -> value.toInt()
        Long::class -> value.toLong()
        Boolean::class -> value.toBoolean()
        String::class -> value as TType
        else -> throw Exception("Method not implemented for type ${TType::class.simpleName}")
    } as TType
}
