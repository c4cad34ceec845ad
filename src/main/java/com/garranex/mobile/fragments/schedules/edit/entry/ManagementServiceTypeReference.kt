package com.garranex.mobile.fragments.schedules.edit.entry

import com.garranex.mobile.core.services.schedules.IScheduleManageService
import org.kodein.di.TypeReference

// Type token used to resolve IScheduleManageService from the service container.
class ManagementServiceTypeReference : TypeReference<IScheduleManageService>()
