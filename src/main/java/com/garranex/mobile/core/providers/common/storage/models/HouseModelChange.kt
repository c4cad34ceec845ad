/*
 * Keeps a pending house modification in storable form and rebuilds it as a sync payload. The
 * record holds the house id, a request-type tag, the request already encoded as a JSON string, and
 * an ack number. toModelChange encodes a request into such a record. fromModelChange uses the tag
 * to decode the string back into the matching concrete request class. It then wraps that request
 * with its type and ack in a HouseSyncRequestPayloadModification. The round trip holds only if the
 * tag given when storing matches the class of the request that was encoded.
 */
package com.garranex.mobile.core.providers.common.storage.models

import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationInnerRequest
import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationRequestPayload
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
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.DeleteHouseRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.DetachHouseUserRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.DetachHouseZoneDeviceRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.DetachHouseZoneRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.GroupHouseDevicesRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseConfigurationRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseZoneDeviceRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseZoneRequest
import com.garranex.mobile.core.api.internal.requests.house.sync.HouseSyncRequestPayloadModification
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import com.garranex.mobile.core.providers.extensions.JsonConvert
import kotlinx.serialization.Serializable

/**
 * Because jsonRequest is a plain String, serializing this record nests the request's JSON as an
 * escaped text field rather than as a nested object.
 */
@Serializable
data class HouseModelChange(
    public var houseIdentifier: String,
    public var requestType: HouseModificationRequestType,
    public var jsonRequest: String,
    public var ack: Int
) {
    /**
     * The companion is named Init, so callers can reach these methods through either
     * HouseModelChange or HouseModelChange.Init.
     */
    public companion object Init {
        /**
         * Nothing here checks that requestType fits the concrete class of request, and
         * fromModelChange picks the decode class from requestType alone. For example, a
         * ScheduleCreateRequest stored with ScheduleCreate comes back as a ScheduleCreateRequest.
         * Stored under any other tag, it would be decoded as that tag's class instead.
         */
        public fun toModelChange(
            id: String,
            requestType: HouseModificationRequestType,
            request: HouseModificationInnerRequest,
            ack: Int
        ): HouseModelChange {
            // Arguments follow the constructor order: id becomes houseIdentifier, and ack is kept
            // unchanged.
            return HouseModelChange(
                id,
                requestType,
                JsonConvert.serialize(request),
                ack
            )
        }

        /**
         * houseIdentifier is not carried into the result. Only ack, requestType and the decoded
         * request reach the sync modification.
         */
        public fun fromModelChange(modelChange: HouseModelChange): HouseSyncRequestPayloadModification {
            // ack is copied as is. Reading it and requestType into locals first keeps the returned
            // values equal to the record's fields at the time of the call.
            val ack = modelChange.ack
            val requestType = modelChange.requestType

            // The stored JSON is decoded into the concrete request type matching the modification kind
            val request = when (modelChange.requestType) {
                // The when has no else branch and its value is used, so every request type needs
                // its own branch. Adding a new type without a branch here stops the build. Each
                // tag maps to exactly one request class.
                HouseModificationRequestType.CreateHouse ->
                    JsonConvert.deserializeStorage<CreateHouseRequest>(modelChange.jsonRequest)
                HouseModificationRequestType.UpdateHouseConfiguration ->
                    JsonConvert.deserializeStorage<UpdateHouseConfigurationRequest>(modelChange.jsonRequest)
                HouseModificationRequestType.DeleteHouse ->
                    JsonConvert.deserializeStorage<DeleteHouseRequest>(modelChange.jsonRequest)
                HouseModificationRequestType.AttachHouseUser ->
                    JsonConvert.deserializeStorage<AttachHouseUserRequest>(modelChange.jsonRequest)
                HouseModificationRequestType.AttachHouseZone ->
                    JsonConvert.deserializeStorage<AttachHouseZoneRequest>(modelChange.jsonRequest)
                HouseModificationRequestType.UpdateHouseZone ->
                    JsonConvert.deserializeStorage<UpdateHouseZoneRequest>(modelChange.jsonRequest)
                HouseModificationRequestType.AttachHouseZoneDevice ->
                    JsonConvert.deserializeStorage<AttachHouseZoneDeviceRequest>(modelChange.jsonRequest)
                HouseModificationRequestType.UpdateHouseZoneDevice ->
                    JsonConvert.deserializeStorage<UpdateHouseZoneDeviceRequest>(modelChange.jsonRequest)
                HouseModificationRequestType.DetachHouseUser ->
                    JsonConvert.deserializeStorage<DetachHouseUserRequest>(modelChange.jsonRequest)
                HouseModificationRequestType.DetachHouseZone ->
                    JsonConvert.deserializeStorage<DetachHouseZoneRequest>(modelChange.jsonRequest)
                HouseModificationRequestType.DetachHouseZoneDevice ->
                    JsonConvert.deserializeStorage<DetachHouseZoneDeviceRequest>(modelChange.jsonRequest)
                HouseModificationRequestType.ScheduleCreate ->
                    JsonConvert.deserializeStorage<ScheduleCreateRequest>(modelChange.jsonRequest)
                HouseModificationRequestType.ScheduleDelete ->
                    JsonConvert.deserializeStorage<ScheduleDeleteRequest>(modelChange.jsonRequest)
                HouseModificationRequestType.ScheduleUpdate ->
                    JsonConvert.deserializeStorage<ScheduleUpdateRequest>(modelChange.jsonRequest)
                HouseModificationRequestType.ScheduleZoneAdd ->
                    JsonConvert.deserializeStorage<ScheduleZoneAddRequest>(modelChange.jsonRequest)
                HouseModificationRequestType.ScheduleZoneRemove ->
                    JsonConvert.deserializeStorage<ScheduleZoneRemoveRequest>(modelChange.jsonRequest)
                HouseModificationRequestType.GroupDevices ->
                    JsonConvert.deserializeStorage<GroupHouseDevicesRequest>(modelChange.jsonRequest)
                // UpdateHouseInfoRequest comes from the house info package rather than the
                // modifications packages, but it is decoded the same way as the others.
                HouseModificationRequestType.UpdateHouseInfo ->
                    JsonConvert.deserializeStorage<UpdateHouseInfoRequest>(modelChange.jsonRequest)
            }

            // ack sits on the outer modification, while the type tag and the decoded request are
            // paired inside the inner HouseModificationRequestPayload.
            return HouseSyncRequestPayloadModification(
                ack,
                HouseModificationRequestPayload(
                    requestType,
                    request
                )
            )
        }
    }
}
