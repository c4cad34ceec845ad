/*
 * Subclassing TypeReference keeps IDateTimeService readable at runtime as a Kodein binding key.
 */
package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.providers.extensions.IDateTimeService
import org.kodein.di.TypeReference

class IDateTimeServiceTypeReference: TypeReference<IDateTimeService>()
