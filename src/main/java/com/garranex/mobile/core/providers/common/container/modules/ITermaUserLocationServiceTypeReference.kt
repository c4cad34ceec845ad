/*
 * Captures ITermaUserLocationService as the TypeReference argument so Kodein can match bindings
 * and lookups against it.
 */
package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.api.client.userLocation.ITermaUserLocationService
import org.kodein.di.TypeReference

class ITermaUserLocationServiceTypeReference : TypeReference<ITermaUserLocationService>()
