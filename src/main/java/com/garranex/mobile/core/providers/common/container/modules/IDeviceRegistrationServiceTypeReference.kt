package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.services.network.IDeviceRegistrationService
import org.kodein.di.TypeReference

/// Provides reference to the implementation of the IDeviceRegistrationService interface.
class IDeviceRegistrationServiceTypeReference: TypeReference<IDeviceRegistrationService>()
