/*
 * Registers the application-wide Kodein bindings: each interface maps to one implementation, under
 * headings for providers, services, service providers and API clients. Every binding uses
 * singleton, so each Kodein container built from this module creates at most one instance per
 * bound type, on first retrieval. All instances are shared by every consumer that resolves them
 * from that container. Each implementation is built with no constructor arguments, so none gets
 * its collaborators from these lambdas. The order of the bind calls does not set construction
 * order, because instances only come into being when something first asks for them.
 */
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
import com.garranex.mobile.core.providers.common.logging.LoggerProvider
import com.garranex.mobile.core.providers.common.network.NetworkManagers
import com.garranex.mobile.core.providers.common.network.NetworkScanner
import com.garranex.mobile.core.providers.common.network.NetworkService
import com.garranex.mobile.core.providers.common.storage.StorageProvider
import com.garranex.mobile.core.providers.extensions.DateTimeService
import com.garranex.mobile.core.services.house.HouseNetworksService
import com.garranex.mobile.core.services.issues.ReporterService
import com.garranex.mobile.core.services.network.DeviceRegistrationService
import com.garranex.mobile.core.services.schedules.ScheduleManageService

import com.garranex.mobile.core.api.client.auth.ITermaUserAuthService
import com.garranex.mobile.core.api.client.device.IGarraNexHouseDeviceService
import com.garranex.mobile.core.api.client.device.control.IGarraNexHouseDeviceControlService
import com.garranex.mobile.core.api.client.device.control.IHouseStructureService
import com.garranex.mobile.core.api.client.device.control.common.IGarraNexHouseDeviceCommonControlService
import com.garranex.mobile.core.api.client.device.control.temperature.IGarraNexHouseDeviceTemperatureControlService
import com.garranex.mobile.core.api.client.device.network.IGarraNexHouseDeviceNetworkService
import com.garranex.mobile.core.api.client.geocoding.ITermaHouseLocationService
import com.garranex.mobile.core.api.client.house.IGarraNexHouseService
import com.garranex.mobile.core.api.client.house.notifications.IGarraNexHouseNotificationService
import com.garranex.mobile.core.api.client.house.status.IGarraNexHouseStatusService
import com.garranex.mobile.core.api.client.userLocation.ITermaUserLocationService
import com.garranex.mobile.core.api.client.userSettings.ITermaUserSettingsService
import com.garranex.mobile.core.providers.common.configuration.IConfigurationProvider
import com.garranex.mobile.core.providers.common.localization.ILocalizationProvider
import com.garranex.mobile.core.providers.common.localization.ITemperatureProvider
import com.garranex.mobile.core.providers.common.logging.ILoggerProvider
import com.garranex.mobile.core.providers.common.messagebus.IMessageBus
import com.garranex.mobile.core.providers.common.network.interfaces.INetworkScanner
import com.garranex.mobile.core.providers.common.network.interfaces.INetworkService
import com.garranex.mobile.core.providers.common.storage.IStorageProvider
import com.garranex.mobile.core.providers.extensions.IDateTimeService
import com.garranex.mobile.core.providers.http.HttpClient
import com.garranex.mobile.core.services.IUserService
import com.garranex.mobile.core.services.house.IHouseNetworksService
import com.garranex.mobile.core.services.house.ITelemetryStoreService
import com.garranex.mobile.core.services.house.ITopologyStoreService
import com.garranex.mobile.core.services.issues.IReporterService
import com.garranex.mobile.core.services.network.IDeviceRegistrationService
import com.garranex.mobile.core.services.schedules.IScheduleManageService
import com.garranex.mobile.core.services.zones.IGarraNexHouseZonesService
import com.garranex.mobile.core.services.zones.IZonesTelemetryService
import com.garranex.mobile.core.services.house.TelemetryStoreService
import com.garranex.mobile.core.providers.common.localization.TemperatureProvider
import com.garranex.mobile.core.providers.common.configuration.ConfigurationProvider
import com.garranex.mobile.core.providers.common.localization.LocalizationProvider
import com.garranex.mobile.core.providers.common.messagebus.MessageBus
import com.garranex.mobile.core.services.UserService
import com.garranex.mobile.core.services.house.TopologyStoreService
import com.garranex.mobile.core.services.zones.ZonesTelemetryService
import com.garranex.mobile.core.services.zones.GarraNexHouseZonesService
import com.garranex.mobile.core.api.client.userSettings.TermaUserSettingsService
import com.garranex.mobile.core.api.client.userLocation.TermaUserLocationService
import com.garranex.mobile.core.api.client.device.control.temperature.GarraNexHouseDeviceTemperatureControlService
import com.garranex.mobile.core.providers.http.HttpClientFactory
import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.singleton

/**
 * The container builder gets this class as an IContainerBuilderModule and calls create to obtain
 * the bindings to import.
 */
class CommonModule : IContainerBuilderModule {
  /**
   * The module is named after the class, "CommonModule". Because create has an expression body,
   * each call returns a new Module object with the same bindings.
   */
  override fun create() : Kodein.Module = Kodein.Module(name = CommonModule::class.simpleName!!) {
    //providers
    bind<ILoggerProvider>() with singleton { LoggerProvider() }
    // Kodein raises an error when the same type is bound twice without an override flag, so a type
    // bound here must not be bound again by another module imported into the same container.
    bind<IStorageProvider>() with singleton { StorageProvider() }
    // Consumers share one configuration instance, so state held in it is seen by every type that
    // resolves IConfigurationProvider.
    bind<IConfigurationProvider>() with singleton { ConfigurationProvider() }
    bind<ILocalizationProvider>() with singleton { LocalizationProvider() }
    // Publishers and subscribers only reach each other if they resolve this same singleton bus
    // from one container.
    bind<IMessageBus>() with singleton { MessageBus() }
    // HttpClient is bound under its own type, not an interface, and HttpClientFactory.create runs
    // only once, when HttpClient is first resolved; every client that resolves HttpClient then
    // shares that result.
    bind<HttpClient>() with singleton { HttpClientFactory.create() }

    //services
    bind<IUserService>() with singleton { UserService() }
    // The topology and zone telemetry stores hold their state in single shared instances, so all
    // readers in a container see the same data.
    bind<ITopologyStoreService>() with singleton { TopologyStoreService() }
    bind<IZonesTelemetryService>() with singleton { ZonesTelemetryService() }
    bind<IGarraNexHouseZonesService>() with singleton { GarraNexHouseZonesService() }
    // This and HouseNetworksService are bound by interface, so callers that ask for the concrete
    // classes find no binding.
    bind<IDeviceRegistrationService>() with singleton { DeviceRegistrationService() }
    bind<IHouseNetworksService>() with singleton { HouseNetworksService() }

    //service providers
    bind<INetworkService>() with singleton { NetworkService() }
    bind<INetworkScanner>() with singleton { NetworkScanner() }
    // With no type argument, the bound type is inferred from the lambda, so this entry is keyed by
    // the concrete NetworkManagers class and must be resolved under that exact type.
    bind() from singleton { NetworkManagers() }
    // A single temperature provider serves all consumers, so any setting it stores applies
    // app-wide.
    bind<ITemperatureProvider>() with singleton { TemperatureProvider() }
    bind<IDateTimeService>() with singleton { DateTimeService() }

    // These three services sit outside the headed groups but follow the same one-instance rule.
    bind<IScheduleManageService>() with singleton { ScheduleManageService() }
    bind<IReporterService>() with singleton { ReporterService() }
    bind<ITelemetryStoreService>() with singleton { TelemetryStoreService() }

    //api clients
    bind<ITermaUserAuthService>() with singleton { TermaUserAuthService() }
    // Each API client below is a no-argument singleton that is built lazily when first injected.
    bind<ITermaUserSettingsService>() with singleton { TermaUserSettingsService() }
    bind<ITermaUserLocationService>() with singleton { TermaUserLocationService() }
    // Bound under IGarraNexHouseService, so retrieving by the concrete class fails.
    bind<IGarraNexHouseService>() with singleton { GarraNexHouseService() }
    bind<ITermaHouseLocationService>() with singleton { TermaHouseLocationService() }
    bind<IGarraNexHouseNotificationService>() with singleton { GarraNexHouseNotificationService() }
    bind<IGarraNexHouseDeviceService>() with singleton { GarraNexHouseDeviceService() }
    bind<IGarraNexHouseDeviceNetworkService>() with singleton { GarraNexHouseDeviceNetworkService() }
    bind<IGarraNexHouseStatusService>() with singleton { GarraNexHouseStatusService() }
    // The general device control client and the common and temperature control clients below are
    // three separate bindings with three separate instances.
    bind<IGarraNexHouseDeviceControlService>() with singleton { GarraNexHouseDeviceControlService() }
    bind<IGarraNexHouseDeviceCommonControlService>() with singleton { GarraNexHouseDeviceCommonControlService() }
    bind<IGarraNexHouseDeviceTemperatureControlService>() with singleton { GarraNexHouseDeviceTemperatureControlService() }
    // HouseStructureService is registered under the same singleton rule as the other clients and
    // closes the module's binding list.
    bind<IHouseStructureService>() with singleton { HouseStructureService() }
  }
}
