package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.api.client.auth.TermaUserAuthService
import com.garranex.mobile.core.api.client.device.GarraNexHouseDeviceService
import com.garranex.mobile.core.api.client.device.control.HouseStructureService
import com.garranex.mobile.core.api.client.device.control.GarraNexHouseDeviceControlService
import com.garranex.mobile.core.api.client.device.control.common.GarraNexHouseDeviceCommonControlService
import com.garranex.mobile.core.api.client.device.network.GarraNexHouseDeviceNetworkService
import com.garranex.mobile.core.api.client.geocoding.TermaHouseLocationService
import com.garranex.mobile.core.api.client.house.GarraNexHouseService
import com.garranex.mobile.core.api.client.house.notifications.GarraNexHouseNotificationService
import com.garranex.mobile.core.api.client.house.status.GarraNexHouseStatusService
import com.garranex.mobile.core.providers.common.localization.TemperatureProvider
import com.garranex.mobile.core.providers.common.logging.LoggerProvider
import com.garranex.mobile.core.providers.common.network.NetworkManagers
import com.garranex.mobile.core.providers.common.network.NetworkScanner
import com.garranex.mobile.core.providers.common.network.NetworkService
import com.garranex.mobile.core.providers.common.storage.StorageProvider
import com.garranex.mobile.core.providers.extensions.DateTimeService
import com.garranex.mobile.core.services.configuration.ConfigurationService
import com.garranex.mobile.core.services.house.HouseNetworksService
import com.garranex.mobile.core.services.house.TelemetryStoreService
import com.garranex.mobile.core.services.importexport.ImportExportService
import com.garranex.mobile.core.services.issues.ReporterService
import com.garranex.mobile.core.services.network.DeviceRegistrationService
import com.garranex.mobile.core.services.schedules.ScheduleManageService
import com.garranex.mobile.core.services.schedules.SchedulesService
import com.garranex.mobile.core.services.storage.StorageService
import com.garranex.mobile.core.services.weather.WeatherService

import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.singleton

/**
 * Every binding here is a singleton, so each type yields one instance per container. That instance
 * is created lazily on first retrieval, so the order of bindings does not matter.
 */
class CommonModule : IContainerBuilderModule {
  /**
   * simpleName is non-null for a named class, so the !! cannot throw here. The name labels this
   * module inside the container.
   */
  override fun create() : Kodein.Module = Kodein.Module(name = CommonModule::class.simpleName!!) {
    //providers
    bind<LoggerProvider>() with singleton { LoggerProvider() }
    bind<StorageProvider>() with singleton { StorageProvider() }

    //services
    bind() from singleton { StorageService() }
    // bind() without a type argument registers each binding under its factory's return type, which
    // is the concrete class. Callers must therefore request that exact class, not a supertype.
    bind() from singleton { ConfigurationService() }
    bind() from singleton { ImportExportService() }
    bind() from singleton { SchedulesService() }
    bind() from singleton { WeatherService() }
    bind() from singleton { DeviceRegistrationService() }
    bind() from singleton { HouseNetworksService() }

    //service providers
    bind() from singleton { NetworkService() }
    bind() from singleton { NetworkScanner() }
    bind() from singleton { NetworkManagers() }
    bind() from singleton { TemperatureProvider() }
    bind() from singleton { DateTimeService() }

    // Each type may be bound only once per container. A second binding for the same type fails
    // when the container is built unless overriding is allowed.
    bind() from singleton { ScheduleManageService() }
    bind() from singleton { ReporterService() }
    bind() from singleton { TelemetryStoreService() }

    //api clients
    bind() from singleton { TermaUserAuthService() }
    bind() from singleton { GarraNexHouseService() }
    bind() from singleton { TermaHouseLocationService() }
    bind() from singleton { GarraNexHouseNotificationService() }
    bind() from singleton { GarraNexHouseDeviceService() }
    bind() from singleton { GarraNexHouseDeviceNetworkService() }
    bind() from singleton { GarraNexHouseStatusService() }
    bind() from singleton { GarraNexHouseDeviceControlService() }
    bind() from singleton { GarraNexHouseDeviceCommonControlService() }
    bind() from singleton { HouseStructureService() }
  }
}
