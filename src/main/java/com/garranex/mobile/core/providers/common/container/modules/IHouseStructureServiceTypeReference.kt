/*
 * Captures IHouseStructureService as a generic supertype argument so Kodein can key bindings on
 * it.
 */
package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.api.client.device.control.IHouseStructureService
import org.kodein.di.TypeReference

class IHouseStructureServiceTypeReference : TypeReference<IHouseStructureService>()
