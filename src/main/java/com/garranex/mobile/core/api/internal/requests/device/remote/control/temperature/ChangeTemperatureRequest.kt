/*
 * Builds a serializable request that sends a temperature configuration to a chosen destination:
 * the companion factory wraps both arguments in one payload and assigns it to the request's
 * inherited payload field.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.control.temperature

import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import com.garranex.mobile.core.api.models.device.ConfigurationDestination
import com.garranex.mobile.core.api.models.device.TemperatureConfiguration
import kotlinx.serialization.Serializable

@Serializable
public class ChangeTemperatureRequest : BaseRequest() {
    public companion object Init {
        public fun create(
            configuration: TemperatureConfiguration,
            destination: ConfigurationDestination
        ): ChangeTemperatureRequest {
            return ChangeTemperatureRequest()
                .apply {
                    // Both arguments go into the payload as given; nothing here checks or adjusts
                    // the configuration's values.
                    payload = ChangeTemperatureRequestPayload(
                        configuration = configuration,
                        destination = destination
                    )
                }
        }
    }
}
