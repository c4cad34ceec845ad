package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.api.client.house.notifications.IGarraNexHouseNotificationService
import org.kodein.di.TypeReference

/**
 * Provides reference to the implementation of the IGarraNexHouseNotificationService interface.
 */
class IGarraNexHouseNotificationServiceTypeReference : TypeReference<IGarraNexHouseNotificationService>()
