/*
 * Builds a request to update one zone of a house, starting from that zone's current values. The
 * companion factory finds the zone by name in the house model and copies its name, icon, standby
 * flag and three temperatures into a change object. It then wraps that change with the house
 * identifier, and callers can later replace the change.
 */
package com.garranex.mobile.core.api.internal.requests.house.modifications.topology

import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationInnerRequest
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import com.garranex.mobile.core.api.models.house.extensions.findZone
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

/**
 * The base class is given the current UTC time, read again at each construction, and the
 * update-zone request type.
 */
@Serializable
data class UpdateHouseZoneRequest(
    val houseIdentifier: String,
    val houseZoneName: String,
    var change: UpdateHouseZoneRequestChange
) : HouseModificationInnerRequest(DateTime.utcNow, HouseModificationRequestType.UpdateHouseZone) {

    companion object Init {
        fun fromZoneModel(house: HouseModel, zoneName: String): UpdateHouseZoneRequest {
            // When findZone returns null, the !! below throws NullPointerException, so zoneName
            // must name an existing zone.
            val zoneModel = house.findZone(zoneName)

            val update = UpdateHouseZoneRequestChange(
                houseZoneName = zoneModel!!.name,
                houseZoneIcon = zoneModel.icon,
                standBy = zoneModel.standBy,
                setTemperature = zoneModel.setTemperature,
                smartLocalizationTemperature = zoneModel.smartLocalizationTemperature,
                holidayModeTemperature = zoneModel.holidayModeTemperature
            )

            // The zone name is taken from the found model rather than from the zoneName argument.
            return UpdateHouseZoneRequest(
                houseIdentifier = house.identifier,
                houseZoneName = zoneModel.name,
                change = update
            )
        }
    }

}
