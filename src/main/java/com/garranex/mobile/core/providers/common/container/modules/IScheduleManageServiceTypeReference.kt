/*
 * Fixes IScheduleManageService as the TypeReference argument, giving Kodein a runtime type for
 * binding and retrieval.
 */
package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.services.schedules.IScheduleManageService
import org.kodein.di.TypeReference

class IScheduleManageServiceTypeReference: TypeReference<IScheduleManageService>()
