/*
 * Declares the contract for managing houses. It covers creating, configuring, renaming and
 * deleting a house. It also covers attaching or detaching devices, users and zones, grouping
 * devices, and creating schedules and linking them to zones. Finally it covers syncing and reading
 * stored houses, including which one is current. Each mutation takes a request object, or a house
 * plus an identifier or zone name, and answers with the resulting HouseModel. The read side pairs
 * setCurrentHouse with getCurrentHouse, which returns the house most recently set. All members
 * suspend, so callers need a coroutine.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.api.internal.requests.house.info.UpdateHouseInfoRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleCreateRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleDeleteRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleUpdateRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleZoneAddRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleZoneRemoveRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.AttachHouseUserRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.AttachHouseZoneDeviceRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.AttachHouseZoneRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.CreateHouseRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.DetachHouseUserRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.GroupingAction
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseConfigurationRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseZoneDeviceRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseZoneRequest
import com.garranex.mobile.core.api.models.house.HouseModel

/**
 * Result nullability differs between methods, and callers must follow it. Most updates return
 * HouseModel?, and deleteHouse returns null once the house is gone. createHouse, addHouseUser,
 * deleteHouseUser, updateHouseDeviceOnlineOnly and updateHouseZoneOnlineOnly always return a
 * non-null house. updateHouseConfigurationOnlineOnly returns nothing. getHouse and getCurrentHouse
 * are nullable, so a missing house is reported as null rather than as an error. get returns the
 * user's houses, while getAllHouses returns every house. For addHouseDevice, a null mac makes the
 * MAC stored for the device's serial number be used.
 */
interface IGarraNexHouseService {
    /**
     * Create a new house.
     *
     * @param request Request model.
     *
     * @return The created house.
     */
    suspend fun createHouse(request: CreateHouseRequest): HouseModel

    /**
     * Update configuration parameters for a house.
     *
     * @param request House update request.
     *
     * @return The updated house.
     */
    suspend fun updateHouseConfiguration(request: UpdateHouseConfigurationRequest): HouseModel?

    /**
     * Update configuration parameters for a house.
     *
     * @param request House update request.
     */
    suspend fun updateHouseConfigurationOnlineOnly(request: UpdateHouseConfigurationRequest)

    /**
     * Update information (title, address) for a house.
     *
     * @param request House update info request.
     *
     * @return The updated house.
     */
    suspend fun updateHouseInfo(request: UpdateHouseInfoRequest): HouseModel?

    /**
     * Delete a house.
     *
     *
     * @param house: The house to delete.
     *
     * @return The house as stored afterwards, null once it is gone.
     */
    suspend fun deleteHouse(house: HouseModel): HouseModel?

    /**
     * Add a device to a house.
     *
     * @param request House device add request.
     * @param mac MAC address of the device; null takes the one stored for its serial number.
     *
     * @return The updated house.
     */
    suspend fun addHouseDevice(request: AttachHouseZoneDeviceRequest, mac: String?): HouseModel?

    /**
     * Update a device in a house.
     *
     * @param request The update house device request.
     *
     * @return The updated house.
     */
    suspend fun updateHouseDevice(request: UpdateHouseZoneDeviceRequest): HouseModel?

    /**
     * Update a device in a house.
     *
     * @param request The update house device request.
     *
     * @return The updated house.
     */
    suspend fun updateHouseDeviceOnlineOnly(request: UpdateHouseZoneDeviceRequest): HouseModel

    /**
     * Remove a device from a house.
     *
     * @param house The house to remove the device from.
     * @param deviceIdentifier Device identifier.
     *
     * @return The updated house.
     */
    suspend fun deleteHouseDevice(house: HouseModel, deviceIdentifier: String): HouseModel?

    /**
     * Add a user to a house.
     *
     * @param request user add request.
     *
     * @return The updated house.
     */
    suspend fun addHouseUser(request: AttachHouseUserRequest): HouseModel

    /**
     * Remove a user from a house.
     *
     * @param request The request for deleting the house user.
     *
     * @return The updated house.
     */
    suspend fun deleteHouseUser(request: DetachHouseUserRequest): HouseModel

    /**
     * Add a new zone.
     *
     * @param request House zone add request.
     *
     * @return The updated house.
     */
    suspend fun createHouseZone(request: AttachHouseZoneRequest): HouseModel?

    /**
     * Update a zone.
     *
     * @param request House zone update request.
     * @param ignoreScheduleUpdate Whether to ignore scheduling updates if any.
     */
    suspend fun updateHouseZone(request: UpdateHouseZoneRequest, ignoreScheduleUpdate: Boolean): HouseModel?

    /**
     * Update a zone (online only).
     *
     * @param request House zone update request.
     */
    suspend fun updateHouseZoneOnlineOnly(request: UpdateHouseZoneRequest): HouseModel

    /**
     * Delete a zone.
     *
     * @param house The house to delete the zone from.
     * @param zoneName Name of the zone to delete.
     *
     * @return The updated house.
     */
    suspend fun deleteHouseZone(house: HouseModel, zoneName: String): HouseModel?

    /**
     * Group devices in a zone.
     *
     * @param houseIdentifier House identifier.
     * @param devicesIds List of identifiers associated with devices to group or ungroup.
     * @param groupingAction The kind of group action to perform.
     *
     * @return The updated house.
     */
    suspend fun groupHouseZoneDevices(
        houseIdentifier: String,
        devicesIds: List<String>,
        groupingAction: GroupingAction,
    ): HouseModel?

    /**
     * Add a schedule to the house.
     *
     * @param request House schedule add request.
     *
     * @return The updated house.
     */
    suspend fun createHouseSchedule(request: ScheduleCreateRequest): HouseModel?

    /**
     * Update a house schedule.
     *
     * @param request House update request.
     *
     * @return The updated house.
     */
    suspend fun updateHouseSchedule(request: ScheduleUpdateRequest): HouseModel?

    /**
     * Delete a schedule from a house.
     *
     * @param request house schedule delete request.
     *
     * @return The updated house.
     */
    suspend fun deleteHouseSchedule(request: ScheduleDeleteRequest): HouseModel?

    /**
     * Add a schedule to a zone.
     *
     * @param request Zone schedule add request.
     *
     * @return The updated house.
     */
    suspend fun addHouseZoneSchedule(request: ScheduleZoneAddRequest): HouseModel?

    /**
     * Delete a schedule from a zone.
     *
     * @param request zone schedule delete request.
     *
     * @return The updated house.
     */
    suspend fun deleteHouseZoneSchedule(request: ScheduleZoneRemoveRequest): HouseModel?

    /**
     * Synchronise the houses.
     */
    suspend fun sync()

    /**
     * A one-time helper for fetching houses.
     *
     * @return All the user's houses.
     */
    suspend fun get(): List<HouseModel>

    /**
     * A one-time helper for fetching houses.
     *
     * @return All the houses.
     */
    suspend fun getAllHouses(): List<HouseModel>

    /**
     * Set the current house.
     *
     * @param house House to set as current.
     */
    suspend fun setCurrentHouse(house: HouseModel)

    /**
     * Fetch the current house.
     *
     * @return House info about house which is currently set as current.
     */
    suspend fun getCurrentHouse(): HouseModel?

    /**
     * Fetch a single house with its ID.
     *
     * @return The house with the given identifier, or null when none is stored.
     */
    suspend fun getHouse(identifier: String): HouseModel?
}
