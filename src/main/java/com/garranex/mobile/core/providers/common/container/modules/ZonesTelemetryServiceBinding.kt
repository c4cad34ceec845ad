/*
 * Creates ZonesTelemetryService for Kodein with a block body instead of an expression, with the
 * same result: a new instance each call.
 */
package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.services.zones.ZonesTelemetryService
import org.kodein.di.bindings.NoArgSimpleBindingKodein

internal object ZonesTelemetryServiceBinding : (NoArgSimpleBindingKodein<Any>) -> ZonesTelemetryService {
    /**
     * Ignores the context, so the service gets nothing injected here.
     */
    override operator fun invoke(singleton: NoArgSimpleBindingKodein<Any>): ZonesTelemetryService {
        return ZonesTelemetryService()
    }
}
