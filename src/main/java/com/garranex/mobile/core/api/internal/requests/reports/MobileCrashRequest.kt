/*
 * Builds a serializable crash report request through the companion create factory. The factory
 * makes an empty request, then sets its inherited payload from the current UTC time, the Android
 * platform value, the given crash type and the property list taken from the details.
 */
package com.garranex.mobile.core.api.internal.requests.reports

import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import com.garranex.mobile.core.api.models.reports.PlatformType
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

@Serializable
class MobileCrashRequest : BaseRequest() {
    companion object Init {
        fun create(
            type: MobileCrashRequestType,
            details: com.garranex.mobile.core.api.internal.requests.reports.MobileCrashProperties,
        ): MobileCrashRequest {
            return MobileCrashRequest().apply {
                // The arguments are positional, so their order must match the payload constructor.
                // Only the properties list from details goes in, not the wrapper object.
                payload = MobileCrashRequestPayload(
                    DateTime.utcNow,
                    PlatformType.Android.value,
                    type,
                    details.properties
                )
            }
        }
    }
}
