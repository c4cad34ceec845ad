/*
 * Resolves named configuration values, checking JVM system properties first and otherwise reading
 * public BuildConfig members by reflection into a concurrent map on first use. Typed reads go
 * through the get extensions, which the simulator credentials use for their SSID and password. A
 * name that is not found throws rather than returning null.
 */
package com.garranex.mobile.core.providers.common.configuration

import com.garranex.mobile.BuildConfig
import com.garranex.mobile.core.providers.common.configuration.models.ConfigurationOption
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.network.models.LocalNetworkCredentials
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KVisibility
import kotlin.reflect.full.declaredMembers

class ConfigurationProvider: IConfigurationProvider {
    private val logger: ILogger = ServiceProvider.getLogger(ConfigurationProvider::class)
    private var configurationMembers: ConcurrentHashMap<String, Any> = ConcurrentHashMap()

    override fun getConfiguration(option: ConfigurationOption): Any {
        return getConfiguration(option.name)
    }

    override fun getConfiguration(name: String): Any {
        // A JVM system property named after the option overrides the BuildConfig value, so runs
        // and tests can point the app at local stand-ins, e.g.
        // -DAPP_API_SERVER=http://127.0.0.1:8080
        System.getProperty(name)?.let { return it }

        // Loading waits for the first lookup that no system property answers.
        if (configurationMembers.isEmpty()) {
            loadConfiguration()
        }

        // Unknown names throw instead of returning null, which keeps the non-null Any return type.
        return if (configurationMembers.containsKey(name)) configurationMembers[name]!! else throw Exception(
            "Configuration value for ${name} is not found"
        )
    }

    /**
     * Always reports false, whatever the configuration holds.
     */
    override fun isDevelopment(): Boolean {
        return false
    }

    override fun getDeviceSimulatorNetworkConfiguration(): LocalNetworkCredentials {
        // Both values are read as strings through the reified get extension, so system property
        // overrides apply here too.
        val ssid = get<String>(ConfigurationOption.APP_DEVICE_SIMULATOR_MODE_SSID)
        val password = get<String>(ConfigurationOption.APP_DEVICE_SIMULATOR_MODE_PASSWORD)

        return LocalNetworkCredentials(ssid, password)
    }

    // Caches every public BuildConfig member by name.
    private fun loadConfiguration() {
        logger.debug("Loading app settings")

        val properties = BuildConfig::class.declaredMembers.filter { it.visibility == KVisibility.PUBLIC }

        for (property in properties) {
            val value = property.call()
            // A null member value aborts loading with an exception.
            if (value == null) {
                throw Exception("Configuration value for ${property.name} is not defined")
            }

            configurationMembers[property.name] = value
        }
    }
}
