package com.garranex.mobile.core.providers.common.configuration

import com.garranex.mobile.core.providers.common.configuration.models.ConfigurationOption
import com.garranex.mobile.core.providers.common.network.models.LocalNetworkCredentials

/**
 * Lookups return raw values. The get extensions convert them to Int, Long, Boolean or String.
 */
interface IConfigurationProvider {
    fun getConfiguration(option: ConfigurationOption): Any
    fun getConfiguration(name: String): Any
    fun isDevelopment(): Boolean
    fun getDeviceSimulatorNetworkConfiguration(): LocalNetworkCredentials
}
