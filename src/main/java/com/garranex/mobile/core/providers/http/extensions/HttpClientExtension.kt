package com.garranex.mobile.core.providers.http.extensions

import com.github.kittinunf.fuel.core.FuelManager
import com.garranex.mobile.core.providers.common.configuration.IConfigurationProvider
import com.garranex.mobile.core.providers.common.configuration.models.ConfigurationOption

/**
 * Set configuration to http client manager
 */
fun FuelManager.setEndpoint(endpoint: String) {
    // Fuel prefixes this base path to relative request paths.
    this.basePath = endpoint
}

/**
 * Set configuration to http client manager
 */
fun FuelManager.setEndpoint(provider: IConfigurationProvider) {
    // The configured server address is read on every call, so a changed configuration takes effect
    // when this is called again.
    setEndpoint(provider.getConfiguration(ConfigurationOption.APP_API_SERVER.name).toString())
}

/**
 * Add global headers to http client manager
 */
fun FuelManager.addGlobalHeaders() {
    // This replaces any earlier base headers instead of merging with them. "Connection: close"
    // asks the server to drop the connection after each response.
    baseHeaders = mapOf(
            "Content-Type" to jsonContentType(),
            "Accept-Encoding" to "gzip",
            "Connection" to "close"
    )
}

/**
 * Get content type of json data
 */
fun jsonContentType() = "application/json; charset=utf-8"

/**
 * Get content type of text data
 */
fun textContentType() = "text/plain"
