/*
 * Builds a serializable request for aggregated telemetry of one zone in one house over a time
 * range. The companion's create method is the entry point: it makes a new request and sets its
 * inherited payload field to a ZoneTelemetryAggregateRequestPayload.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.telemetry

import com.garranex.mobile.core.api.internal.IPayload
import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import com.garranex.mobile.core.providers.extensions.DateTime

import java.util.Date

import kotlinx.serialization.Serializable

@Serializable
class ZoneTelemetryAggregateRequest : BaseRequest() {
    companion object Init {
        /**
         * Both Date bounds go through DateTime.toUtcString before being stored in the Filter, and
         * their order is passed on as given.
         */
        fun create(houseId: String, zoneName: String, from: Date, to: Date): ZoneTelemetryAggregateRequest {
            return ZoneTelemetryAggregateRequest().apply {
                payload = ZoneTelemetryAggregateRequestPayload(
                    houseIdentifier = houseId,
                    zoneName = zoneName,
                    filter = Filter(
                        from = DateTime.toUtcString(from),
                        to = DateTime.toUtcString(to),
                    )
                )
            }
        }
    }
}
