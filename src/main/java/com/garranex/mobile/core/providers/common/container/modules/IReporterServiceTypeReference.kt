/*
 * Lets Kodein look up IReporterService by a type key that survives erasure.
 */
package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.services.issues.IReporterService
import org.kodein.di.TypeReference

class IReporterServiceTypeReference: TypeReference<IReporterService>()
