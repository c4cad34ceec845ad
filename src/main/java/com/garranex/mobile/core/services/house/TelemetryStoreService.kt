/*
 * Keeps per-device telemetry in the shared local state and broadcasts changes on the message bus.
 * Reads look up a house in housesTopology and keep only the entries of the global devicesTelemetry
 * list whose serial number matches a device in one of that house's zones. Every write goes through
 * modify, which runs a callback inside storageProvider.updateLocalState and then posts a
 * HouseRequestRouterUpdateMessage. updateAndNotify merges entries by serial number,
 * deleteAndNotify removes them by zone and device filters, and reloadUnits converts stored
 * temperatures before handing them to updateAndNotify.
 */
package com.garranex.mobile.core.services.house

import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.telemetry.DeviceTelemetry
import com.garranex.mobile.core.network.HouseRequestRouterUpdateMessage
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.ITemperatureProvider
import com.garranex.mobile.core.providers.common.localization.SupportedTemperatureUnit
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.messagebus.IMessageBus
import com.garranex.mobile.core.providers.common.storage.IStorageProvider
import com.garranex.mobile.core.providers.common.storage.models.LocalState

import org.kodein.di.Instance
import org.kodein.di.TT
import org.kodein.di.TypeReference

/**
 * Service used for telemetry data persistence.
 */
class TelemetryStoreService : ITelemetryStoreService {

    // region Dependencies

    private val logger: ILogger = ServiceProvider.getLogger(TelemetryStoreService::class)
    /**
     * Each dependency is resolved lazily through the Kodein delegate on first access, by type and
     * with a null tag.
     */
    private val storageProvider: IStorageProvider by ServiceProvider.fetch.Instance(TT(object : TypeReference<IStorageProvider>() {}), null)
    private val bus: IMessageBus by ServiceProvider.fetch.Instance(TT(object : TypeReference<IMessageBus>() {}), null)
    private val temperatureProvider: ITemperatureProvider by ServiceProvider.fetch.Instance(TT(object : TypeReference<ITemperatureProvider>() {}), null)

    // endregion

    /**
     * Get telemetry of devices for specific house.
     */
    override suspend fun get(houseIdentifier: String): List<DeviceTelemetry> {
        // An unknown identifier gives a null house, which getHouseTelemetry turns into an empty
        // list instead of an error.
        val house = internalGet(houseIdentifier)
        return getHouseTelemetry(house)
    }

    /**
     * Refresh house telemetry and notify listeners.
     */
    override suspend fun refresh(house: HouseModel)
    {
        logger.debug("[house:${house.identifier}] Refreshing telemetry info")

        // Unlike modify, this posts only the telemetry belonging to this house's devices.
        val telemetries = this.get(house.identifier)

        bus.post(HouseRequestRouterUpdateMessage(house, telemetries))
    }

    /**
     * Update telemetry temperature conversion after user temperature unit preference changed.
     */
    override suspend fun reloadUnits(
        isCurrent: Boolean,
        houseIdentifier: String,
        from: SupportedTemperatureUnit,
        to: SupportedTemperatureUnit
    ) {
        logger.debug("[house:$houseIdentifier] Reload telemetry temperature units...")

        // Get current state and telemetry for house
        val house = internalGet(houseIdentifier) ?: return
        // The elements are the objects read from localState(), and the loop below changes their
        // temperature in place.
        val telemetries = getHouseTelemetry(house)

        // Check if we should perform update
        if (!telemetries.any()) {
            logger.debug("[house:$houseIdentifier] Reload telemetry temperature units - skipped no telemetry...")
            return
        }

        // Update telemetry temperature
        telemetries.forEach { telemetry ->
            telemetry.temperature?.let { temp ->
                val internalValue = temperatureProvider.normalize(from, temp)
                // Conversion always goes through the provider's internal unit: the stored value is
                // normalized from the old unit, then denormalized into the new one.
                val externalValue = temperatureProvider.denormalize(to, internalValue)

                logger.debug("[house:$houseIdentifier|${telemetry.serialNumber}] Reload temperature ${telemetry.temperature}$from -> $externalValue$to.")
                telemetry.temperature = externalValue
            }
        }

        // For a house that is not current, the converted values are neither passed to
        // updateAndNotify nor posted by this method.
        if (isCurrent) {
            // Set updated state
            updateAndNotify(house, telemetries)
        } else {
            logger.debug("[house:$houseIdentifier] Reload telemetry temperature units - skipped is not current house...")
        }
    }

    /**
     * Delete and notify after specified entity is deleted.
     */
    override suspend fun deleteAndNotify(
        house: HouseModel,
        zoneName: String?,
        deviceIdentifier: String?
    ) {
        logger.debug("[house:${house.identifier}] Delete device telemetries (zone: $zoneName)")

        // A null zoneName or deviceIdentifier acts as a wildcard, and both filters compare
        // case-insensitively. For example, zoneName null with deviceIdentifier "ab1" visits every
        // zone and processes only a device whose identifier equals "AB1" ignoring case.
        this.modify(house) {
            house.zones.forEach { zone ->
                if (zoneName != null && !zone.name.equals(zoneName, true))
                    return@forEach

                logger.debug("[house:${house.identifier}] Delete device telemetries (processing zone: ${zone.name})")

                zone.devices.forEach { device ->
                    if (deviceIdentifier != null && !device.deviceIdentifier.equals(deviceIdentifier, true))
                        return@forEach

                    logger.debug("[house:${house.identifier}] Delete device telemetries (processing device: $deviceIdentifier)")

                    // This lookup uses exact equality on the serial number and removes only the
                    // first match, so further entries with the same serial stay in the list.
                    val deviceTelemetry = it.devicesTelemetry.firstOrNull { dt -> dt.serialNumber == device.deviceIdentifier }
                    if (deviceTelemetry != null) {
                        logger.debug("[house:${house.identifier}] Device(${device.deviceIdentifier}) Removing telemetry cache...")
                        it.devicesTelemetry.remove(deviceTelemetry)
                    } else {
                        logger.debug("[house:${house.identifier}] Device(${device.deviceIdentifier}) Removing telemetry cache, skipped - not found...")
                    }
                }
            }
        }
    }

    /**
     * Update and notify for specific entity change.
     */
    override suspend fun updateAndNotify(house: HouseModel, telemetries: List<DeviceTelemetry>) {
        // Incoming entries are merged one by one against the cached list, keyed by serial number.
        this.modify(house) {
            telemetries.forEach { telemetry ->
                val remoteTelemetry = it.devicesTelemetry.firstOrNull { tel -> tel.serialNumber == telemetry.serialNumber }
                if (remoteTelemetry == null) {
                    logger.debug("[house:${house.identifier}][device:${telemetry.serialNumber}] Adding initial values")

                    it.devicesTelemetry.add(telemetry)
                } else {
                    logger.debug("[house:${house.identifier}][current :${remoteTelemetry}]")
                    logger.debug("[house:${house.identifier}][incoming:${telemetry}]")

                    // A cached entry without a timestamp is always replaced, and ties favour the
                    // incoming entry. For example, cached 100 with incoming 100 replaces the
                    // entry, while cached 100 with incoming 90 keeps the cached one.
                    val shouldUpdateCache =
                        remoteTelemetry.timestamp == null || telemetry.timestamp!! >= remoteTelemetry.timestamp!!
                    if (shouldUpdateCache) {
                        logger.debug("[house:${house.identifier}][device:${telemetry.serialNumber}] Adding telemetry updates - incoming is newer")

                        // Removing and then re-adding moves the replaced entry to the end of the
                        // list.
                        it.devicesTelemetry.remove(remoteTelemetry)
                        it.devicesTelemetry.add(telemetry)
                    } else {
                        logger.debug("[house:${house.identifier}][device:${telemetry.serialNumber}] Ignoring telemetry updates - current is newer")
                    }
                }
            }
        }
    }

    /**
     * The callback receives the state inside updateLocalState, so its changes are part of that
     * update, and the notification below sees the state as the callback left it.
     */
    private suspend fun modify(house: HouseModel, updateCallback: (state: LocalState) -> Unit ) {
        this.storageProvider.updateLocalState {
            updateCallback(it)

            logger.debug("Sending update device telemetries notification for ${it.devicesTelemetry.size} devices")
            logger.debug("Device(${it.devicesTelemetry.map { it.serialNumber }.toList()}) sending telemetry change event")

            // Carries the whole cached telemetry list, including other houses' devices, and is
            // sent even if the callback changed nothing. Subscribers get a copy: the cached list
            // changes with the next update while they still read it.
            this.bus.post(HouseRequestRouterUpdateMessage(house, it.devicesTelemetry.toList()))
        }
    }

    private suspend fun internalGet(houseIdentifier: String): HouseModel? {
        // The full local state is read from storage on every call, and this class keeps no copy of
        // it.
        val localState = this.storageProvider.localState()
        return localState.housesTopology.firstOrNull { h -> h.identifier == houseIdentifier }
    }

    private suspend fun getHouseTelemetry(house: HouseModel?): List<DeviceTelemetry> {
        logger.debug("[house:${house?.identifier}] Getting local telemetry info")

        // When house is null, deviceIdentifiers is null, so the predicate compares null with true,
        // fails for every entry and gives an empty result.
        val deviceIdentifiers = house?.zones?.flatMap { it.devices }?.map { it.deviceIdentifier }

        // Null entries in the stored list are dropped before matching, so they never reach
        // callers.
        return storageProvider.localState().devicesTelemetry
            .filterNotNull()
            .filter { deviceIdentifiers?.contains(it.serialNumber) == true }
    }
}
