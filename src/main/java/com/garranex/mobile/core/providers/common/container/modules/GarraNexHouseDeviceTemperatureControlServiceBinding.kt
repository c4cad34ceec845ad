/*
 * Gives Kodein a creator for GarraNexHouseDeviceTemperatureControlService as a function value.
 * Because Kotlin treats (A) -> B and A.() -> B values as interchangeable, this object can be
 * passed where a binding expects a creator lambda.
 */
package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.api.client.device.control.temperature.GarraNexHouseDeviceTemperatureControlService
import org.kodein.di.bindings.NoArgSimpleBindingKodein

internal object GarraNexHouseDeviceTemperatureControlServiceBinding : (NoArgSimpleBindingKodein<Any>) -> GarraNexHouseDeviceTemperatureControlService {
    /**
     * Builds a new instance on every call and never reads the context.
     */
    override operator fun invoke(singleton: NoArgSimpleBindingKodein<Any>): GarraNexHouseDeviceTemperatureControlService
            = GarraNexHouseDeviceTemperatureControlService()
}
