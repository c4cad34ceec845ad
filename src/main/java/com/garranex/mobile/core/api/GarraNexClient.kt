/*
 * Gathers the app's API service interfaces behind one singleton, so callers reach each service as
 * a property. Every property is a Kodein delegate on ServiceProvider.fetch, resolved by its
 * declared interface type on first read rather than when the object loads.
 */
package com.garranex.mobile.core.api

import com.garranex.mobile.core.api.client.auth.ITermaUserAuthService
import com.garranex.mobile.core.api.client.device.IGarraNexHouseDeviceService
import com.garranex.mobile.core.api.client.geocoding.ITermaHouseLocationService
import com.garranex.mobile.core.api.client.house.IGarraNexHouseService
import com.garranex.mobile.core.api.client.house.notifications.IGarraNexHouseNotificationService
import com.garranex.mobile.core.api.client.house.status.IGarraNexHouseStatusService
import com.garranex.mobile.core.api.client.userLocation.ITermaUserLocationService
import com.garranex.mobile.core.api.client.userSettings.ITermaUserSettingsService
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.services.zones.IGarraNexHouseZonesService
import com.garranex.mobile.core.services.zones.IZonesTelemetryService
import org.kodein.di.generic.instance

/**
 * The container bindings must exist before any property is first read; a missing binding makes
 * Kodein throw at that read, not at startup.
 */
object GarraNexClient {
    /**
     * The declared type alone selects the binding, so two properties of one interface would
     * receive the same binding.
     */
    val houseService: IGarraNexHouseService by ServiceProvider.fetch.instance()
    val authService: ITermaUserAuthService by ServiceProvider.fetch.instance()
    val locationService: ITermaHouseLocationService by ServiceProvider.fetch.instance()
    val userLocationService: ITermaUserLocationService by ServiceProvider.fetch.instance()
    val deviceService: IGarraNexHouseDeviceService by ServiceProvider.fetch.instance()
    val houseStatusService: IGarraNexHouseStatusService by ServiceProvider.fetch.instance()
    val notificationService: IGarraNexHouseNotificationService by ServiceProvider.fetch.instance()
    val zonesService: IGarraNexHouseZonesService by ServiceProvider.fetch.instance()
    val zonesTelemetryService: IZonesTelemetryService by ServiceProvider.fetch.instance()
    val userSettingsService: ITermaUserSettingsService by ServiceProvider.fetch.instance()
}
