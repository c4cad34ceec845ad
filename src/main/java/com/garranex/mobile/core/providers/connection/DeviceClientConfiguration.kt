/*
 * Holds the settings for one device connection (endpoint, flags and an error callback) and reads
 * the TCP port from the shared configuration provider.
 */
package com.garranex.mobile.core.providers.connection

import com.garranex.mobile.core.providers.common.configuration.IConfigurationProvider
import com.garranex.mobile.core.providers.common.configuration.models.ConfigurationOption
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.http.interceptors.ResponseInterceptor

import org.kodein.di.generic.instance

class DeviceClientConfiguration(
    val endpoint: String,
    val justCallOnce: Boolean,
    val ignoreWifiCheck: Boolean = false,
    val errorCallback: (ResponseInterceptor.ResponseErrorModel) -> Unit
) {
    private val configurationProvider: IConfigurationProvider by ServiceProvider.fetch.instance()

    /**
     * Read once when the instance is built; a non-numeric setting makes toInt throw, so
     * construction fails.
     */
    val port = configurationProvider.getConfiguration(ConfigurationOption.APP_DEVICE_CONECTION_TCP_PORT.name).toString().toInt()
}
