/*
 * Contract for sending one local request to a device and suspending until its response arrives.
 */
package com.garranex.mobile.core.providers.connection.clients

import com.garranex.mobile.core.api.internal.requests.device.local.ILocalRequest
import com.garranex.mobile.core.api.internal.requests.device.local.LocalResponse

interface IDeviceClient {
    suspend fun send(request: ILocalRequest): LocalResponse
}
