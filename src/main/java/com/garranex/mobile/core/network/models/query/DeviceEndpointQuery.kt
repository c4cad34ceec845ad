/*
 * Carries optional device identifiers, a timeout in seconds and a mutable retry count.
 */
package com.garranex.mobile.core.network.models.query

open class DeviceEndpointQuery  (
     val deviceIdentifiers: List<String>? = null,
     val timeoutSeconds: Int,
    var retryCount: Int,
)
