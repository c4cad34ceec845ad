/*
 * Records ITermaHouseLocationService in the superclass signature, where Kodein reads it as the key
 * when binding or retrieving.
 */
package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.api.client.geocoding.ITermaHouseLocationService
import org.kodein.di.TypeReference

class ITermaHouseLocationServiceTypeReference : TypeReference<ITermaHouseLocationService>()
