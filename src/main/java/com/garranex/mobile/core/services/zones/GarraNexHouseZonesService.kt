/*
 * Changes the standby state and manual mode of one named zone in the current house held by
 * GarraNexClient.houseService. setStandBy builds a zone update that changes only the standby flag,
 * validates and sends it, then sends a standby command to each non-sensor device in the zone.
 * exitManualMode sends an exit-manual-mode command to every device in the zone. Device commands
 * run one after another on the IO dispatcher.
 */
package com.garranex.mobile.core.services.zones

import android.content.Context

import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseZoneRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseZoneRequestChange
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.extensions.findZone
import com.garranex.mobile.core.api.models.house.extensions.isSensor
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.services.house.ITelemetryStoreService
import com.garranex.mobile.core.validators.IValidator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.kodein.di.Instance
import org.kodein.di.erasedComp1
import org.kodein.di.generic.instance

internal class GarraNexHouseZonesService : IGarraNexHouseZonesService {
	private val telemetryStoreService: ITelemetryStoreService by ServiceProvider.fetch.instance()

	private var logger: ILogger = ServiceProvider.getLogger(GarraNexHouseZonesService::class)
	/**
	 * The validator is looked up by an erased generic type token, so the binding must be
	 * registered for IValidator<UpdateHouseZoneRequest> exactly.
	 */
	private val validator: IValidator<UpdateHouseZoneRequest> by ServiceProvider.fetch.Instance(erasedComp1<IValidator<UpdateHouseZoneRequest>, UpdateHouseZoneRequest>())

	override suspend fun refreshTelemetries(house: HouseModel) {
		this.telemetryStoreService.refresh(house)
	}

	/**
	 * Returns null when there is no current house. Returns that house unchanged when the zone is
	 * missing or validation fails, and otherwise returns the house from the update response.
	 */
	override suspend fun setStandBy(context: Context, zoneName: String, standBy: Boolean): HouseModel? {
		GarraNexClient.houseService.getCurrentHouse()?.also { house ->

			val zone = house.findZone(zoneName)

			if (zone != null) {
				// Name, icon and all three temperatures are copied from the current zone, so the
				// update changes only standBy.
				val request =
					UpdateHouseZoneRequest(
						house.identifier,
						zoneName,
						change = UpdateHouseZoneRequestChange(
							houseZoneName = zone.name,
							houseZoneIcon = zone.icon,
							standBy = standBy,
							setTemperature = zone.setTemperature,
							smartLocalizationTemperature = zone.smartLocalizationTemperature,
							holidayModeTemperature = zone.holidayModeTemperature
						)
					)

				if (validator.validate(context, request)) {
					logger.debug("Zone($zoneName) setting standby mode: $standBy.")
					// Set to the current house first so that the finally block still has a house
					// to dispatch from if the update throws.
					var responseHouse: HouseModel = house
					try {
						// A null response becomes a NullPointerException here, which is logged and
						// rethrown like any other failure.
						responseHouse = GarraNexClient.houseService.updateHouseZone(request, false)!!
						logger.debug("Zone($zoneName) setting standby success.")
					} catch (err: Throwable) {
						logger.error("Zone($zoneName) setting standby failed.", err)
						// The finally block runs before the exception leaves this method, so
						// device commands are still sent.
						throw err
					} finally {
						// Devices are dispatched whether or not the zone update succeeded
						dispatchStandBy(responseHouse, zoneName, standBy.not())
					}
					return responseHouse
				}
			}
			return house
		}
		return null
	}

	/**
	 * Looks the zone up again in the given house and sends nothing if it is not found.
	 */
	private suspend fun dispatchStandBy(house: HouseModel, zoneName: String, standBy: Boolean) {
		withContext(Dispatchers.IO) {
			house.findZone(zoneName)?.also { zone ->
				logger.debug("Zone($zoneName) dispatching standby requests start.")
				zone.devices.forEach { device ->
					if (device.type.isSensor()) {
						logger.debug("Device(${device.deviceIdentifier}) setting enable mode: $standBy -- ignoring for sensor")
					} else {
						logger.debug("Device(${device.deviceIdentifier}) setting enable mode: $standBy.")
						val result = GarraNexClient.deviceService.control.common.standby(device, standBy)
						logger.debug("Device(${device.deviceIdentifier}) setting enable mode: $standBy - $result")
					}
				}
				logger.debug("Zone($zoneName) dispatching standby requests finished.")
			}
		}
	}

	/**
	 * Does nothing when there is no current house or the zone is missing. No validation or house
	 * update happens here, and sensor devices are not skipped.
	 */
	override suspend fun exitManualMode(context: Context, zoneName: String) {
		GarraNexClient.houseService.getCurrentHouse()?.findZone(zoneName)?.also { zone ->
			logger.debug("Zone($zoneName) setting manual mode to off")
			withContext(Dispatchers.IO) {
				logger.debug("Zone($zoneName) dispatching setting manual mode to off.")
				zone.devices.forEach { device ->
					logger.debug("Device(${device.deviceIdentifier}) manual mode to off.")
					val result = GarraNexClient.deviceService.control.common.exitManualMode(device)
					logger.debug("Device(${device.deviceIdentifier}) manual mode to off - $result")
				}
				logger.debug("Zone($zoneName) dispatching setting manual mode to off finished.")
			}
		}
	}
}
