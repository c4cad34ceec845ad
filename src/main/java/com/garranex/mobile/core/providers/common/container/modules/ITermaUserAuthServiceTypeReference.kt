/*
 * Subclassing TypeReference preserves ITermaUserAuthService at runtime for use as a Kodein binding
 * key.
 */
package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.api.client.auth.ITermaUserAuthService
import org.kodein.di.TypeReference

class ITermaUserAuthServiceTypeReference: TypeReference<ITermaUserAuthService>()
